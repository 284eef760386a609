@file:JvmName("ComposeUnits")

package app.drag

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Compose's size and unit accessors for Java, which cannot call their mangled names; a Size or Dp
// is a long or a float there.

fun getSize(context: DrawContext): Size = context.size

@JvmName("setSize")
fun setSize(context: DrawContext, size: Size) {
    context.size = size
}

@JvmName("width")
fun width(size: Size): Float = size.width

@JvmName("height")
fun height(size: Size): Float = size.height

fun toDp(density: Density, px: Float): Dp = with(density) { px.toDp() }

@JvmName("roundToPx")
fun roundToPx(density: Density, dp: Dp): Int = with(density) { dp.roundToPx() }
