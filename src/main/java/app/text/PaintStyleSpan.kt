/*
 * Span that copies a Compose draw style onto the Android text paint used for its characters.
 * Because it implements UpdateAppearance, it changes only how text looks and not its layout.
 * Stroke styles map their width, miter, join and cap onto the paint.
 */
package app.text

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

/** Paint style applied while drawing runs in a span. */
class PaintStyleSpan(val style: DrawStyle) : CharacterStyle(), UpdateAppearance {
    /**
     * A null paint is left untouched; Fill switches only the style, so any earlier stroke
     * settings stay on the paint.
     */
    override fun updateDrawState(paint: TextPaint?) {
        if (paint != null) {
            when (val style = style) {
                Fill -> paint.style = Paint.Style.FILL
                is Stroke -> {
                    paint.style = Paint.Style.STROKE
                    // Width and miter limit are copied unchanged from the Stroke.
                    paint.strokeWidth = style.width
                    paint.strokeMiter = style.miter
                    val join = style.join
                    // A join outside the three known values falls back to miter.
                    paint.strokeJoin = when {
                        join == StrokeJoin.Miter -> Paint.Join.MITER
                        join == StrokeJoin.Round -> Paint.Join.ROUND
                        join == StrokeJoin.Bevel -> Paint.Join.BEVEL
                        else -> Paint.Join.MITER
                    }
                    val cap = style.cap
                    // A cap outside the three known values falls back to butt.
                    paint.strokeCap = when {
                        cap == StrokeCap.Butt -> Paint.Cap.BUTT
                        cap == StrokeCap.Round -> Paint.Cap.ROUND
                        cap == StrokeCap.Square -> Paint.Cap.SQUARE
                        else -> Paint.Cap.BUTT
                    }
                    // Any path effect already on the paint is cleared for stroked text.
                    paint.pathEffect = null
                }
            }
        }
    }
}
