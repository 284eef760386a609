/*
 * Checks that sp converts through the FontScaleConverter table and not through the 1.5 font scale.
 * With density 2, 15 sp lies halfway between 10→20 and 20→30, so it maps to 25 dp, which is 50 px,
 * and back again.
 */
package unit.density

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.fontscale.FontScaleConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DensityWithConverterTest {
    @Test fun spGoesThroughTheConverter() = with(DensityWithConverter(2f, 1.5f, FontScaleConverter(floatArrayOf(10f, 20f), floatArrayOf(20f, 30f)))) {
        assertEquals(25.dp, 15.sp.toDp())
        assertEquals(15.sp, 25.dp.toSp())
        assertEquals(50f, 15.sp.toPx())
        assertEquals("Only Sp can convert to Px", assertThrows(IllegalStateException::class.java) { 1.em.toDp() }.message)
    }
}
