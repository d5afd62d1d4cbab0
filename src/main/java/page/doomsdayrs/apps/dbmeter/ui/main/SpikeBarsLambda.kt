/*
 * Turns amplitude samples into bar rectangles. Only the newest samples that fit within maxSpikes
 * are kept, and the latest one is anchored at the view's right edge.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class SpikeBarsLambda(
    private val amps: List<Float>,
    private val barWidth: Float,
    private val barSpacing: Float,
    private val maxSpikes: State<Int>,
    private val viewWidth: MutableFloatState
) : () -> List<Pair<Offset, Size>> {

    override fun invoke(): List<Pair<Offset, Size>> = buildList {
        // takeLast returns the whole list when there are fewer samples than maxSpikes, and a
        // maxSpikes of 0 yields no bars.
        val spikes = amps.takeLast(maxSpikes.value)
        for (i in spikes.indices) {
            // Calculate x position: the newest spike is at the right, older ones go to the left
            val x = viewWidth.floatValue - ((barWidth + barSpacing) * (spikes.lastIndex - i))
            // Calculate height
            val ampHeight = spikes[i] * 4
            add(
                Offset(x, 0f) to Size(
                    width = barWidth + 1f,
                    height = ampHeight
                )
            )
        }
    }
}
