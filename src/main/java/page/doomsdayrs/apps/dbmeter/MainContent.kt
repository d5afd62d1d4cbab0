/*
 * Builds the app's only screen in Compose: a top bar whose title opens a site and whose action
 * opens an about dialog, then either a microphone permission button or the meter. Dialog
 * visibility, running state, readings, check interval and amplitude history all live in
 * MainViewModel as flows that are collected here, so each UI change is a write to the view model.
 * Meter's graph measures itself with onSizeChanged. The width and height feed derived states for
 * how many bars fit, the bars themselves and the gradient paint, and the Canvas draws from these.
 */
package page.doomsdayrs.apps.dbmeter

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import page.doomsdayrs.apps.dbmeter.ui.main.DrawSpikesLambda
import page.doomsdayrs.apps.dbmeter.ui.main.Main
import page.doomsdayrs.apps.dbmeter.ui.main.MaxSpikesLambda
import page.doomsdayrs.apps.dbmeter.ui.main.OpenSiteLambda
import page.doomsdayrs.apps.dbmeter.ui.main.SpikeBarsLambda
import page.doomsdayrs.apps.dbmeter.ui.main.ViewHeightGradientLambda
import page.doomsdayrs.apps.dbmeter.ui.main.ViewSizeLambda

/** Bar width, spacing and corner radius of the history graph, in pixels */
private const val BAR_WIDTH = 4f
private const val BAR_SPACING = 2f
private const val CORNER_RADIUS = 2f

/**
 * The main screen: readings, controls and the history graph of [MainViewModel], below a top bar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainContent(viewModel: MainViewModel = viewModel()) {
    // Remembered so the content lambdas held by Main stay the same instance across recompositions.
    val main = remember { Main() }
    val context = LocalContext.current
    MaterialTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Box(Modifier.clickable(onClick = OpenSiteLambda(AndroidUriHandler(context)))) {
                            main.appNameText()
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { viewModel.isInfoOpen.value = true },
                            content = main.infoIconContent
                        )
                    }
                )
            }
        ) { padding ->
            val isInfoOpen by viewModel.isInfoOpen.collectAsState()
            // isInfoOpen is set to true by the info button and back to false by onDismissRequest,
            // so the dialog and the flow stay in step.
            if (isInfoOpen) {
                Dialog(onDismissRequest = { viewModel.isInfoOpen.value = false }, content = main.aboutCard)
            }

            // The grant is checked only when this state is first created. After that only the
            // launcher's result changes it, and that change swaps the permission button for the
            // meter.
            var hasPermission by remember {
                mutableStateOf(
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                )
            }
            val permissionLauncher =
                rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                    hasPermission = it
                }

            Column(Modifier.padding(padding).padding(16.dp)) {
                if (!hasPermission) {
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                        content = main.permButtonContent
                    )
                } else {
                    Meter(viewModel)
                }
            }
        }
    }
}

@Composable
private fun Meter(viewModel: MainViewModel) {
    val isRunning by viewModel.isRunning.collectAsState()
    // A click that comes within toggleDelay ms of lastToggle is dropped, so a double tap can't
    // start the meter and then stop it at once. lastToggle is updated only when a click is
    // accepted.
    Button(onClick = {
        val now = System.currentTimeMillis()
        if (now - viewModel.lastToggle > viewModel.toggleDelay) {
            viewModel.lastToggle = now
            if (isRunning) viewModel.onStop() else viewModel.onStart()
        }
    }) {
        Text(text = stringResource(if (isRunning) R.string.stop else R.string.start))
    }

    // Each pair holds a format string id and a flow, and the collected value is formatted into it.
    // For example, current_db with 40 shows as "Current: 40 dB".
    listOf(
        R.string.current_db to viewModel.currentDb,
        R.string.min_db to viewModel.minDb,
        R.string.max_db to viewModel.maxDb,
        R.string.average_db to viewModel.averageDb,
    ).forEach { (label, db) ->
        val value by db.collectAsState()
        Text(text = stringResource(label, value))
    }

    val delay by viewModel.delay.collectAsState()
    Text(text = stringResource(R.string.check_interval, delay))
    // With 8 steps the range 100..1000 splits into 9 intervals of 100 ms, so the thumb snaps to
    // 100, 200 and so on up to 1000. The float is truncated to a Long before setDelay.
    Slider(
        value = delay.toFloat(),
        onValueChange = { viewModel.setDelay(it.toLong()) },
        valueRange = 100f..1000f,
        steps = 8,
    )

    val amps by viewModel.amps.collectAsState()
    // Both sizes stay at 0 until the Canvas reports its pixel size through ViewSizeLambda.
    val viewWidth = remember { mutableFloatStateOf(0f) }
    val viewHeight = remember { mutableFloatStateOf(0f) }
    val maxSpikes = remember { derivedStateOf(MaxSpikesLambda(BAR_SPACING, BAR_WIDTH, viewWidth)) }
    // Keyed on amps, so each new history list gets a fresh derived state, which is built with
    // maxSpikes and viewWidth.
    val spikes = remember(amps) {
        derivedStateOf(SpikeBarsLambda(amps, BAR_WIDTH, BAR_SPACING, maxSpikes, viewWidth))
    }
    val paint = remember { derivedStateOf(ViewHeightGradientLambda(viewHeight)) }
    // The height is fixed at 200 dp. onSizeChanged writes the measured pixel size back into
    // viewWidth and viewHeight, which the bar count, bars and paint above are derived from.
    Canvas(
        modifier = Modifier.fillMaxWidth().height(200.dp).onSizeChanged(ViewSizeLambda(viewWidth, viewHeight)),
        onDraw = DrawSpikesLambda(spikes, CORNER_RADIUS, paint)
    )
}
