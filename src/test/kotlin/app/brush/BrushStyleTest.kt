/*
 * Checks that BrushStyle reports an unspecified color, keeps the brush it was given and compares
 * its alpha exactly, and that StyleLambda selector 0 yields the alpha while selector 1 yields the
 * style itself.
 */
package app.brush

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BrushStyleTest {
    private val brush = Brush.linearGradient(listOf(Color.Red, Color.Blue)) as ShaderBrush

    @Test fun brushStyleHasNoColorAndComparesAlphaExactly() {
        val style = BrushStyle(brush, 0.5f)
        assertEquals(Color.Unspecified.value.toLong(), style.color)
        assertSame(brush, style.brush)
        // Alpha is compared by bit pattern, so NaN equals NaN while 0 and -0 differ, unlike the
        // float == operator.
        assertEquals(BrushStyle(brush, Float.NaN), BrushStyle(brush, Float.NaN))
        assertNotEquals(BrushStyle(brush, 0f), BrushStyle(brush, -0f))
        assertEquals(0.5f, StyleLambda(style, 0).invoke())
        assertSame(style, StyleLambda(style, 1).invoke())
    }
}
