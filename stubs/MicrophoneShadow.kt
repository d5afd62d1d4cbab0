// Stand-in for the device's microphone, which Robolectric doesn't have: a shadow of
// android.media.MediaRecorder whose getMaxAmplitude() hands out the peaks that a run or a test
// adds to [MicrophoneShadow.peaks], one per call, and 0 when none are left. While
// [MicrophoneShadow.unavailable] is set, prepare() fails with an IOException. getMaxAmplitude()
// throws IllegalStateException unless the recorder is recording, as a device's does after a failed
// prepare. The rest of the recorder is Robolectric's own shadow.
package page.doomsdayrs.apps.dbmeter

import android.media.MediaRecorder
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {

    @Implementation
    override fun prepare() {
        if (unavailable) throw IOException("The microphone is unavailable")
        super.prepare()
    }

    @Implementation
    protected fun getMaxAmplitude(): Int {
        check(state == STATE_RECORDING) { "getMaxAmplitude() in state $state" }
        // A device's getMaxAmplitude returns the peak sampled since the previous call. Here each
        // call takes the next queued value, and 0 once the queue is empty.
        return peaks.poll() ?: 0
    }

    companion object {
        val peaks = ConcurrentLinkedQueue<Int>()
        var unavailable = false
    }
}
