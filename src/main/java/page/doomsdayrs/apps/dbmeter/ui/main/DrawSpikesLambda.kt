/*
 * Draws a list of rounded bars onto a Compose DrawScope. Each (topLeft, size) pair from spikes
 * becomes one rounded rectangle filled with the current brush, with the same corner radius on both
 * axes.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

class DrawSpikesLambda(
    private val spikes: State<List<Pair<Offset, Size>>>,
    private val cornerRadius: Float,
    private val paint: State<Brush>
) : (DrawScope) -> Unit {

    /**
     * Reads spikes and paint through State on each call, so every draw uses the latest bars and
     * brush; an empty list draws nothing.
     */
    override fun invoke(scope: DrawScope) {
        spikes.value.forEach { (topLeft, size) ->
            scope.drawRoundRect(
                brush = paint.value,
                topLeft = topLeft,
                size = size,
                cornerRadius = CornerRadius(cornerRadius, cornerRadius)
            )
        }
    }
}
