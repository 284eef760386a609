package app.navigation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Draws the "ready to tap" indicator. When [animating] it shows three softly expanding
 * rings; a faint disc in [baseColor] always sits at the center. [phase] is read only here,
 * in the DrawScope, so it animates by redrawing without recomposing the rest of the screen.
 */
class PulseCanvasDraw(private val animating: Boolean, private val baseColor: Color, private val phase: androidx.compose.runtime.State<Float>) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
            val maxRadius = drawScope.size.minDimension / 2f
            if (animating) {
                for (i in 0 until 3) {
                    // Each ring is offset by a third of a cycle and wrapped into 0..1, e.g. phase
                    // 0.9 with i = 1 gives (0.9 + 0.333) % 1 ≈ 0.233.
                    val f = (phase.value + i / 3f) % 1f
                    // As f goes from 0 to 1, the ring fades from alpha 0.55 to 0 and grows from
                    // 0.32 to 1.0 of maxRadius.
                    drawScope.drawCircle(
                        color = AccentColor.copy(alpha = 0.55f * (1f - f)),
                        radius = maxRadius * (0.32f + 0.68f * f),
                        center = drawScope.center,
                        style = Stroke(width = with(drawScope) { 2.dp.toPx() }),
                    )
                }
            }
            // Drawn after the rings so it sits on top, with the same radius the rings start at.
            drawScope.drawCircle(
                color = baseColor.copy(alpha = 0.06f),
                radius = maxRadius * 0.32f,
                center = drawScope.center,
            )
    }
}
