/*
 * Drives MainActivity under Robolectric, with MicrophoneShadow feeding the recorder's peaks, and
 * checks what the screen shows. launch sets the permission, resets the shadow's static state,
 * starts the activity and grabs its MainViewModel, so every test calls it first. measure queues
 * peaks, starts the meter if needed and advances the main looper so they are read. Assertions
 * match the rendered text, the view model's fields, intents started on the application, or pixel
 * colours in a drawn bitmap.
 */
package page.doomsdayrs.apps.dbmeter

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: MainViewModel

    /**
     * The permission must be granted before launch, because MainContent reads it once when
     * composed. The peaks queue and unavailable flag live in a companion object, so they are
     * cleared here to keep one test's values out of the next.
     */
    private fun launch(granted: Boolean = true) {
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MicrophoneShadow.peaks.clear()
        MicrophoneShadow.unavailable = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
    }

    /**
     * Moves the main looper's clock forward so that delayed work posted to it runs, then waits for
     * Compose to settle before any assertion.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Gives the microphone these peaks, starts the meter if it isn't running and lets it read them all */
    private fun measure(vararg peaks: Int) {
        MicrophoneShadow.peaks.addAll(peaks.toList())
        if (!viewModel.isRunning.value) toggle("Start")
        // Allows two seconds plus one second per peak. This is generous against the default 200 ms
        // check interval, so every queued peak is read before the assertions.
        idle(2000L + 1000L * peaks.size)
    }

    /** Presses the start/stop control longer than toggleDelay after the last toggle */
    private fun toggle(label: String) {
        viewModel.lastToggle = 0
        compose.onNodeWithText(label).performClick()
    }

    private fun assertShown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    private fun assertOpened(uri: String) {
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.dataString)
    }

    @Test
    fun startShowsTheAppNameInTheTopBar() {
        launch()
        assertShown("dB Meter")
    }

    @Test
    fun permissionButtonAsksForTheMicrophoneThenTheMeterShows() {
        launch(granted = false)
        compose.onNodeWithText("Start").assertDoesNotExist()
        compose.onNodeWithText("Allow microphone").performClick()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            @Suppress("DEPRECATION")
            it.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
            )
        }
        assertShown("Start", "Current: 0 dB")
        compose.onNodeWithText("Allow microphone").assertDoesNotExist()
    }

    @Test
    fun meterShowsTheReadingsOfThePeaksAndStopResetsThem() {
        launch()
        measure(1000, 5, 50) // 66 dB, 20 dB, 40 dB
        // The average is the mean of the three readings: (66 + 20 + 40) / 3 = 42.
        assertShown("Current: 40 dB", "Min: 20 dB", "Max: 66 dB", "Average: 42 dB")
        toggle("Stop")
        assertShown("Start", "Current: 0 dB", "Min: 0 dB", "Max: 0 dB", "Average: 0 dB")
    }

    @Test
    fun microphoneThatFailsToPrepareLeavesTheMeterStopped() {
        launch()
        MicrophoneShadow.unavailable = true
        measure(1000)
        assertShown("Start", "Current: 0 dB")
        assertEquals(false, viewModel.isRunning.value)
    }

    @Test
    fun averageIsTheMeanOfTheSamplesAndRestartsAfter50Samples() {
        launch()
        measure(50, 5, 500) // 40 dB, then 20 dB moves it down by 10, then 60 dB up by 10
        assertShown("Average: 40 dB")
        // The 46 readings at 40 dB keep the average at 40 and bring the count to 49.
        measure(*IntArray(46) { 50 }, 5000, 50) // the 50th sample (80 dB) restarts it, 40 dB then moves it by 20
        assertShown("Average: 60 dB")
        assertEquals(2, viewModel.dbWeight)
    }

    @Test
    fun zeroPeaksAreSkippedMinTakesTheFirstReadingAndTheHistoryIsCapped() {
        launch()
        // Fills the history with 1000 entries, so the two readings below push it past its limit.
        viewModel.amps.value = List(1000) { 0f }
        measure(5000, 0, 5000)
        // The 0 peak adds no sample, so only two readings count and the minimum is the first one,
        // not 0.
        assertShown("Current: 80 dB", "Min: 80 dB")
        assertEquals(2, viewModel.dbWeight)
        // 1000 + 2 readings would give 1002 entries, but the history is held at 1001, with the
        // newest reading last.
        assertEquals(1001, viewModel.amps.value.size)
        assertEquals(80f, viewModel.amps.value.last(), 0.01f)
    }

    @Test
    fun toggleWithinToggleDelayIsIgnored() {
        launch()
        // With no peaks queued this only starts the meter.
        measure()
        // lastToggle set to now puts the click inside toggleDelay, so Stop is ignored and the
        // meter keeps running.
        viewModel.lastToggle = System.currentTimeMillis()
        compose.onNodeWithText("Stop").performClick()
        assertTrue(viewModel.isRunning.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun graphDrawsBarsOfTheHistory() {
        launch()
        // Before any reading no pixel is in the yellow to red range, so the empty set shows no
        // bar.
        assertEquals(emptySet<Int>(), barColumns())
        measure(1000) // one bar that reaches the gradient's yellow to red part
        val loudBar = barColumns()
        assertTrue(loudBar.isNotEmpty())
        measure(1) // a newer, shorter bar at the right moves it one bar width and spacing (6 px) left
        // 6 px is BAR_WIDTH 4 plus BAR_SPACING 2 from MainContent.
        assertEquals(loudBar.map { it - 6 }.toSet(), barColumns())
    }

    /** Columns of the pixels in the yellow to red part of the bars' gradient, which nothing else on the screen has */
    private fun barColumns(): Set<Int> {
        var columns = setOf<Int>()
        scenario.onActivity {
            val view = it.window.decorView
            // Draws the whole window into an ARGB bitmap and reads its pixels row by row. Index i
            // % width gives each matching pixel's column.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            columns = pixels.indices.filter { i -> Color.red(pixels[i]) > 200 && Color.blue(pixels[i]) < 80 }
                .map { i -> i % bitmap.width }.toSet()
        }
        return columns
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    fun checkIntervalIsKeptWhenTheAppIsReopened() {
        launch()
        assertShown("Check interval: 200 ms")
        // Finds the slider by its SetProgress action and sets it to 500, which is one of its 100
        // ms steps.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
        compose.waitUntilExactlyOneExists(hasText("Check interval: 500 ms"), 5000)
        // Closing and relaunching must still show 500 ms, so the interval has to be kept outside
        // the activity and its view model.
        scenario.close()
        launch()
        compose.waitUntilExactlyOneExists(hasText("Check interval: 500 ms"), 5000)
    }

    @Test
    fun aboutDialogShowsTheAuthorAndVersionAndOpensTheAuthorLink() {
        launch()
        compose.onNodeWithContentDescription("About").performClick()
        assertShown("Author", "Version", "1.0.0")
        compose.onNodeWithContentDescription("App icon").assertExists()
        compose.onNodeWithText("The author").performClick()
        assertOpened("https://author.example")
        // Back dismisses the dialog through onDismissRequest, and that write is what sets
        // isInfoOpen to false.
        Espresso.pressBack()
        compose.onNodeWithText("1.0.0").assertDoesNotExist()
        assertEquals(false, viewModel.isInfoOpen.value)
    }

    @Test
    fun appNameOpensTheDeveloperSite() {
        launch()
        compose.onNodeWithText("dB Meter").performClick()
        assertOpened("https://dev.example")
    }
}
