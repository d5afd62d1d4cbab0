/*
 * Builds a vertical gradient that runs from black at the top through yellow to red at the view's
 * bottom.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

class ViewHeightGradientLambda(private val viewHeight: MutableFloatState) :
    () -> Brush {

    override fun invoke(): Brush {
        // The view height is read on each call, so a newly measured height moves where red ends.
        return Brush.linearGradient(
            colors = listOf(Color.Black, Color.Yellow, Color.Red),
            start = Offset(0f, 0f),
            end = Offset(0f, viewHeight.floatValue)
        )
    }
}
