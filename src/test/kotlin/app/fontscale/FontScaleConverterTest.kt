/*
 * Checks that FontScaleConverter maps sp to dp and back by linear interpolation over its paired
 * tables, that it compares and hashes by table contents, and that it refuses empty tables.
 */
package app.fontscale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FontScaleConverterTest {
    private val table = FontScaleConverter(floatArrayOf(10f, 20f), floatArrayOf(20f, 30f))

    @Test fun interpolatesBothWays() {
        // 15 lies halfway between 10 and 20, so it maps halfway between 20 and 30, giving 25.
        assertEquals(25f, table.convertSpToDp(15f), 1e-4f)
        assertEquals(15f, table.convertDpToSp(25f), 1e-4f)
        // Below the table from 0, above it with the last ratio, negatives mirrored.
        assertEquals(10f, table.convertSpToDp(5f), 1e-4f)
        // 40 times the last ratio 30/20 gives 60; 5 lies between 0 mapped to 0 and 10 mapped to
        // 20, giving 10.
        assertEquals(60f, table.convertSpToDp(40f), 1e-4f)
        assertEquals(-25f, table.convertSpToDp(-15f), 1e-4f)
    }

    @Test fun comparesByContentAndRefusesEmptyTables() {
        assertEquals(FontScaleConverter(floatArrayOf(10f, 20f), floatArrayOf(20f, 30f)), table)
        assertEquals(FontScaleConverter(floatArrayOf(10f, 20f), floatArrayOf(20f, 30f)).hashCode(), table.hashCode())
        val e = assertThrows(IllegalArgumentException::class.java) { FontScaleConverter(floatArrayOf(), floatArrayOf()) }
        assertEquals("Array lengths must match and be nonzero", e.message)
    }
}
