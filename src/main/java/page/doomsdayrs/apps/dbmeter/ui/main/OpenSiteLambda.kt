/*
 * Opens one fixed web address through the given AndroidUriHandler when invoked.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.ui.platform.AndroidUriHandler

class OpenSiteLambda(private val handler: AndroidUriHandler) : () -> Unit {

    override fun invoke() {
        handler.openUri("https://dev.example")
    }
}
