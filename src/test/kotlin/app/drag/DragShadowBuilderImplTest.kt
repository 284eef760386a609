/*
 * Checks that DragShadowBuilderImpl reports a Compose size as whole-pixel shadow metrics with the
 * touch point at the center, and draws by running a Compose drawing lambda over the platform
 * canvas. Native graphics mode lets the drawn bitmap be read back pixel by pixel.
 */
package app.drag

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DragShadowBuilderImplTest {
    @Test fun shadowHasTheSizeAndDrawsThroughAComposeScope() {
        val seen = mutableListOf<String>()
        var scope: DrawScope? = null
        val draw: (DrawScope) -> Unit = {
            scope = it
            seen += "${it.density} ${it.layoutDirection} ${it.size}"
            it.drawRect(Color.Red, size = Size(10f, 10f))
        }
        // The size is packed as Compose packs a Size: the float bits of the width 101 in the high
        // 32 bits and of the height 51 in the low 32.
        val builder = DragShadowBuilderImpl(Density(2f), (101f.toRawBits().toLong() shl 32) or 51f.toRawBits().toLong(), draw)
        val size = Point()
        val touch = Point()
        builder.onProvideShadowMetrics(size, touch)
        assertEquals(Point(101, 51), size)
        // The touch point is the size halved with the fraction dropped: 101 gives 50 and 51 gives
        // 25.
        assertEquals(Point(50, 25), touch)
        val bitmap = Bitmap.createBitmap(101, 51, Bitmap.Config.ARGB_8888)
        builder.onDrawShadow(Canvas(bitmap))
        // The lambda runs once and sees density 2, left-to-right layout and the full shadow size.
        assertEquals(listOf("2.0 ${LayoutDirection.Ltr} ${Size(101f, 51f)}"), seen)
        assertEquals(Color.Red.toArgb(), bitmap.getPixel(5, 5))
        // Only the 10 by 10 corner is painted; outside it the bitmap stays transparent.
        assertEquals(0, bitmap.getPixel(20, 20))
        // The scope's context is handed back as it was found.
        assertEquals(Size.Zero, scope!!.size)
    }
}
