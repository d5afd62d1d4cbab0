/*
 * Records the microphone to a cache file with MediaRecorder and, in a polling coroutine, turns
 * each peak amplitude into decibel readings exposed as flows: current, minimum, maximum, a running
 * average and a rolling list of samples. The polling interval is stored in a Preferences DataStore
 * and read through the delay flow on every tick. onStart launches the coroutine that builds and
 * starts the recorder after a one-second wait. onStop cancels it, releases the recorder, deletes
 * the file and resets every reading, and onCleared runs onStop.
 */
package page.doomsdayrs.apps.dbmeter

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

@SuppressLint("MissingPermission")
class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val delayKey: Preferences.Key<Long> = longPreferencesKey("check_delay")

    // Falls back to 200 ms while the key is absent; Eagerly keeps the value current from creation,
    // so the loop's reads of delay.value pick up a change on its next tick.
    val delay: StateFlow<Long> = application.dataStore.data
        .map { it[delayKey] ?: 200L }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 200L)

    // The write is asynchronous; callers see the new interval only once it reaches the delay flow.
    fun setDelay(newDelay: Long) {
        viewModelScope.launch {
            getApplication<Application>().dataStore.edit { settings -> settings[delayKey] = newDelay }
        }
    }


    /**
     * Sample count of the running average, restarted after 50 samples
     */
    var dbWeight: Int = 0

    // Created when recording starts and deleted by onStop.
    private val audioCache = getApplication<Application>().cacheDir.resolve("audio")
    private var recorder: MediaRecorder? = null
    private var job: Job? = null

    val maxDb = MutableStateFlow(0)
    val minDb = MutableStateFlow(0)

    private val _averageDb = MutableStateFlow(0.0)
    val averageDb =
        _averageDb.map { it.roundToInt() }.stateIn(viewModelScope, SharingStarted.Lazily, 0)
    val currentDb = MutableStateFlow(0)
    val amps = MutableStateFlow(listOf<Float>())
    val isRunning = MutableStateFlow(false)
    var lastToggle = System.currentTimeMillis()
    val toggleDelay = 500L // ms
    val isInfoOpen = MutableStateFlow(false)


    override fun onCleared() {
        Log.v("MainViewModel", "onCleared")
        onStop()
    }

    // Synchronized because it runs both from the UI and from inside the recording coroutine when
    // prepare or start fails.
    @Synchronized
    fun onStop() {
        Log.v("MainViewModel", "onStop")
        job?.cancel("Stopped")
        job = null
        try {
            // stop throws IllegalStateException if the recorder was never started, which is
            // ignored so release and the resets still run.
            recorder?.stop()
        } catch (_: IllegalStateException) {
        }
        recorder?.release()
        recorder = null
        audioCache.delete()
        dbWeight = 0
        maxDb.value = 0
        minDb.value = 0
        _averageDb.value = 0.0
        currentDb.value = 0
        isRunning.value = false
        amps.value = listOf()
    }

    fun onStart() {
        // The job reference is replaced, so onStop can cancel only the latest launch.
        job = viewModelScope.launch {
            delay(1000) // Give a buffer of 1 second

            Log.v("MainViewModel", "startRecording")
            recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(getApplication())
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                audioCache.createNewFile()
                setOutputFile(audioCache.absolutePath)
            }
            // If prepare or start throws IOException, onStop releases the recorder and start-up
            // ends here, so the meter stays stopped.
            try {
                recorder?.prepare()
                recorder?.start()
            } catch (e: IOException) {
                e.printStackTrace()
                onStop()
                return@launch
            }
            isRunning.emit(true)

            // The first sample is taken one interval after recording starts.
            delay(delay.value)

            while (true) {
                Log.v("MainViewModel", "onTimerTick")
                recorder?.let { recorder ->
                    val referenceAmplitude = 0.5
                    // maxAmplitude gives the peak since the previous call; dividing by 0.5 doubles
                    // it, so a peak of 500 becomes 1000 and 20·log10(1000) gives 60 dB.
                    val amplitude = recorder.maxAmplitude / referenceAmplitude
                    val amplitudeDb = 20 * log10(amplitude)
                    // A peak of 0 gives log10(0), negative infinity, and such ticks change no
                    // reading.
                    if (amplitudeDb != Double.NEGATIVE_INFINITY) {
                        currentDb.value = amplitudeDb.roundToInt()
                        dbWeight++
                        if (dbWeight == 50) {
                            // On the fiftieth sample the count restarts at 1 and the average
                            // restarts from that sample alone.
                            dbWeight = 1
                            _averageDb.value = amplitudeDb
                        } else {
                            // The average moves toward the new sample by their difference divided by
                            // the count. For example, with an average of 60, dbWeight 3 and a
                            // sample of 45, it moves down by 5 to 55.
                            var amplitudeAdjustment: Double = abs(amplitudeDb - _averageDb.value) / dbWeight
                            if (amplitudeDb < _averageDb.value) {
                                amplitudeAdjustment *= -1
                            }

                            _averageDb.value += amplitudeAdjustment
                        }


                        val amplitudeRounded = amplitudeDb.roundToInt()
                        Log.v("MainViewModel", "updateMaxDb: $amplitudeRounded")
                        // maxDb starts at 0, so it only tracks positive readings.
                        if (amplitudeRounded > maxDb.value) maxDb.value = amplitudeRounded


                        var minAmplitude = amplitudeDb.roundToInt()
                        Log.v("MainViewModel", "updateMinDb: $minAmplitude")
                        // minDb starts at 0, so a value of 0 or less counts as unset
                        if (minAmplitude < minDb.value || minDb.value <= 0) {
                            if (minAmplitude < 0) minAmplitude = 0
                            minDb.value = minAmplitude
                        }

                        // The list grows to 1000, after which each tick keeps the last 1000 and
                        // appends one, holding it at 1001 entries.
                        if (amps.value.size < 1000) {
                            amps.value += amplitudeDb.toFloat()
                        } else {
                            amps.value = amps.value.takeLast(1000) + amplitudeDb.toFloat()
                        }
                    }
                }
                // Re-reading delay.value here lets a setDelay call change the interval while the
                // loop is running.
                delay(delay.value)
            }
        }
    }
}
