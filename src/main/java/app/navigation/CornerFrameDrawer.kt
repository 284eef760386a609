/*
 * Paints a scanner viewfinder over a canvas and implements the DrawScope function type, so an
 * instance can be passed wherever a draw lambda is expected. Each call works out all geometry from
 * the current canvas size and holds no state beyond the three constructor values. Drawing order
 * matters because later calls paint over earlier ones: dim layer, faint outline, pulsing corner
 * brackets, scan glow, then scan line.
 */
package app.navigation

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Dims everything outside a centered square, draws its corner brackets and a scan line at [scanLine] of its height. */
class CornerFrameDrawer(
    @JvmField val pulse: Float,
    @JvmField val scanLine: Float,
    @JvmField val found: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            // The square is 70% of the width and its height equals that side, not a share of the
            // canvas height. For example, width 1000 and height 1600 give side 700, left 150, top
            // 480, right 850 and bottom 1180.
            val side = size.width * 0.7f
            val left = (size.width - side) / 2
            val top = size.height * 0.3f
            // The bracket arm of 34dp is longer than this 28dp radius, which leaves a 6dp straight
            // piece past each curve.
            val corner = 28.dp.toPx()
            val right = left + side
            val bottom = top + side
            val frame = RoundRect(left, top, right, bottom, CornerRadius(corner, corner))
            // Even-odd fill leaves the frame area uncovered.
            val dimPath = Path()
            dimPath.fillType = PathFillType.EvenOdd
            dimPath.addRect(Rect(Offset.Zero, size))
            dimPath.addRoundRect(frame)
            // The dim is darker while found is true (0.72 against 0.62).
            drawPath(dimPath, Color.Black.copy(alpha = if (found) 0.72f else 0.62f))
            // A 1dp white outline at 18% alpha traces the whole frame, so the edge stays visible
            // between the brackets.
            drawRoundRect(
                Color.White.copy(alpha = 0.18f),
                Offset(left, top),
                Size(side, side),
                CornerRadius(corner, corner),
                Stroke(width = 1.dp.toPx()),
            )
            val arm = 34.dp.toPx()
            val stroke = 4.dp.toPx()
            val accent = AccentColor
            // Pulse maps alpha linearly: 0 gives 0.55 and 1 gives 1.0.
            val color = accent.copy(alpha = pulse * 0.45f + 0.55f)
            // Four separate subpaths, each opened by moveTo, keep the corners unjoined. They run
            // top-left, top-right, bottom-right, bottom-left. Each has a straight run, a quadratic
            // curve whose control point is the square's sharp corner, and a straight run out along
            // the next edge.
            val path = Path()
            path.moveTo(left, top + arm)
            path.lineTo(left, top + corner)
            path.quadraticBezierTo(left, top, left + corner, top)
            path.lineTo(left + arm, top)
            path.moveTo(right - arm, top)
            path.lineTo(right - corner, top)
            path.quadraticBezierTo(right, top, right, top + corner)
            path.lineTo(right, top + arm)
            path.moveTo(right, bottom - arm)
            path.lineTo(right, bottom - corner)
            path.quadraticBezierTo(right, bottom, right - corner, bottom)
            path.lineTo(right - arm, bottom)
            path.moveTo(left + arm, bottom)
            path.lineTo(left + corner, bottom)
            path.quadraticBezierTo(left, bottom, left, bottom - corner)
            path.lineTo(left, bottom - arm)
            // Round caps extend each arm end by half the 4dp stroke.
            drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
            // scanLine of 0 puts the line on the top edge and 1 on the bottom edge; the glow fills
            // the 36dp above it, fading in toward the line.
            val scanY = side * scanLine + top
            // The inset keeps the glow and line clear of the rounded corners, so both span side
            // minus 44dp.
            val inset = 22.dp.toPx()
            val glowHeight = 36.dp
            // With scanLine 0.5, side 700 and top 480, scanY is 830 and the glow covers 36dp above
            // it.
            drawRect(
                Brush.verticalGradient(
                    listOf(Color.Transparent, accent.copy(alpha = 0.18f)),
                    startY = scanY - glowHeight.toPx(),
                    endY = scanY,
                ),
                topLeft = Offset(left + inset, scanY - glowHeight.toPx()),
                size = Size(side - 2 * inset, glowHeight.toPx()),
            )
            // The horizontal gradient makes the line brightest at its middle and transparent at
            // both ends.
            drawLine(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, accent, Color.Transparent),
                    startX = left + inset,
                    endX = right - inset,
                ),
                start = Offset(left + inset, scanY),
                end = Offset(right - inset, scanY),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}
