/*
 * Checks how PaintStyleSpan writes a Compose draw style onto a TextPaint. A Stroke sets the style,
 * width, miter, cap, join and path effect, while Fill only switches the style and leaves the
 * stroke fields as they were; a null paint is ignored.
 */
package app.text

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.TextPaint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintStyleSpanTest {
    @Test fun strokeSetsEveryStrokeFieldAndFillOnlyTheStyle() {
        val paint = TextPaint()
        // A dash effect is set beforehand so the check can show that a Stroke without a path
        // effect clears it to null.
        paint.pathEffect = DashPathEffect(floatArrayOf(1f, 1f), 0f)
        PaintStyleSpan(Stroke(cap = StrokeCap.Square, join = StrokeJoin.Miter)).updateDrawState(paint)
        assertEquals(Paint.Cap.SQUARE, paint.strokeCap)
        assertEquals(Paint.Join.MITER, paint.strokeJoin)
        assertNull(paint.pathEffect)
        PaintStyleSpan(Stroke(width = 4f, miter = 2f, cap = StrokeCap.Round, join = StrokeJoin.Bevel)).updateDrawState(paint)
        assertEquals(Paint.Style.STROKE, paint.style)
        assertEquals(4f, paint.strokeWidth)
        assertEquals(2f, paint.strokeMiter)
        assertEquals(Paint.Cap.ROUND, paint.strokeCap)
        assertEquals(Paint.Join.BEVEL, paint.strokeJoin)
        PaintStyleSpan(Fill).updateDrawState(paint)
        assertEquals(Paint.Style.FILL, paint.style)
        // The width is still 4 from the last Stroke, because Fill left it alone.
        assertEquals(4f, paint.strokeWidth)
        // A null paint must not throw.
        PaintStyleSpan(Fill).updateDrawState(null)
    }
}
