/*
 * Counts how many bars of the given width and spacing fit across the current view width.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.runtime.MutableFloatState

class MaxSpikesLambda(
    private val barSpacing: Float,
    private val barWidth: Float,
    private val viewWidth: MutableFloatState
) : () -> Int {

    override fun invoke(): Int {
        // toInt truncates: a width of 1005 with spacing 2 and bar width 8 gives 100, and a width
        // of 0 gives 0.
        return (viewWidth.floatValue / (barSpacing + barWidth)).toInt()
    }
}
