/*
 * Copies a measured IntSize into two float states, converting each pixel int to a float, so
 * readers of those states see the new size.
 */
package page.doomsdayrs.apps.dbmeter.ui.main

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

class ViewSizeLambda(
    private val viewWidth: MutableFloatState,
    private val viewHeight: MutableFloatState
) : (IntSize) -> Unit {

  override fun invoke(size: IntSize) {
    viewWidth.floatValue = size.width.toFloat()
    viewHeight.floatValue = size.height.toFloat()
  }
}
