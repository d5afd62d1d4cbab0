/*
 * Holds Compose lambdas as properties for the main screen: the app name text, an info icon, the
 * permission button label and an about card. The about card wraps a private column lambda in a
 * Material3 Card. That column shows the launcher foreground image above a row with an author
 * column and a version column. The permission label has a RowScope receiver, so it fits any slot
 * whose content lambda has a RowScope receiver, as Material3 Button's does. No state is shared,
 * and each lambda reads its string resources when it is composed.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import page.doomsdayrs.apps.dbmeter.R

/**
 * Composable content used by the main screen
 */
class Main {

    val appNameText: @Composable () -> Unit =
        { Text(text = stringResource(R.string.app_name)) }

    /**
     * The content description comes from a resource so screen readers have a label, since the icon
     * shows no text.
     */
    val infoIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = stringResource(R.string.button_info),
        )
    }

    val permButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.button_perm))
    }

    /**
     * The ColumnScope receiver matches the type of Card's content parameter, so aboutCard can pass
     * this lambda directly.
     */
    private val aboutColumnContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The suppression turns off the VectorPath lint check for this drawable lookup.
            @Suppress("VectorPath") val painter = painterResource(id = R.drawable.ic_launcher_foreground)
            Image(
                painter = painter,
                contentDescription = stringResource(id = R.string.image_app_icon),
                modifier = Modifier.fillMaxWidth()
            )
            // SpaceEvenly splits the leftover width equally around and between the author and
            // version columns.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        style = MaterialTheme.typography.labelLarge,
                        text = stringResource(id = R.string.author),
                    )
                    // The handler is read during composition because CompositionLocal values
                    // cannot be read inside the click callback, which is not composable.
                    val handler = LocalUriHandler.current

                    // The primary color and underline make this text look like a link, and a click
                    // passes a fixed URI to the handler.
                    Text(
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { handler.openUri("https://author.example") },
                        text = stringResource(id = R.string.author_name),
                    )
                }
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        style = MaterialTheme.typography.labelLarge,
                        text = stringResource(id = R.string.version),
                    )
                    // The version is a literal string, not read from a resource.
                    Text(text = "1.0.0")
                }
            }
        }
    }

    /**
     * The Card supplies the surface, and it runs aboutColumnContent inside its own ColumnScope.
     */
    val aboutCard: @Composable () -> Unit = {
        Card(content = aboutColumnContent)
    }

}
