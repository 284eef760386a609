package app.text

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import drawstyle.FillStyle
import drawstyle.PaintStyle
import drawstyle.StrokeStyle
import graphics.ButtonDefaults

/** Paint style applied while drawing runs in a span. */
class PaintStyleSpan(val style: PaintStyle) : CharacterStyle(), UpdateAppearance {
    /**
     * A null paint is left untouched; FillStyle switches only the style, so any earlier stroke
     * settings stay on the paint.
     */
    override fun updateDrawState(paint: TextPaint?) {
        if (paint != null) {
            when (val style = style) {
                FillStyle -> paint.style = Paint.Style.FILL
                is StrokeStyle -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = style.width
                    paint.strokeMiter = style.miter
                    val join = style.join
                    // A join value that matches none of 0–2 falls back to MITER.
                    paint.strokeJoin = when {
                        ButtonDefaults.isJoin(join, 0) -> Paint.Join.MITER
                        ButtonDefaults.isJoin(join, 1) -> Paint.Join.ROUND
                        ButtonDefaults.isJoin(join, 2) -> Paint.Join.BEVEL
                        else -> Paint.Join.MITER
                    }
                    val cap = style.cap
                    // A cap value that matches none of 0–2 falls back to BUTT.
                    paint.strokeCap = when {
                        ButtonDefaults.isCap(cap, 0) -> Paint.Cap.BUTT
                        ButtonDefaults.isCap(cap, 1) -> Paint.Cap.ROUND
                        ButtonDefaults.isCap(cap, 2) -> Paint.Cap.SQUARE
                        else -> Paint.Cap.BUTT
                    }
                    // Clears any path effect already on this paint so the stroke is drawn without
                    // it.
                    paint.pathEffect = null
                }
            }
        }
    }
}
