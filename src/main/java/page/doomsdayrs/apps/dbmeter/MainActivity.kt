/*
 * Hosts the app's Compose UI: onCreate turns on edge-to-edge drawing, then sets MainContent as the
 * activity's content.
 */
package page.doomsdayrs.apps.dbmeter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MainContent()
        }
    }
}
