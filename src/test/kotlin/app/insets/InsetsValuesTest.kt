/*
 * Checks InsetsValues: the per-side max of two values, its Insets-style toString and hash, and
 * conversion to and from android.graphics.Insets. The test also checks that an all-zero platform
 * Insets maps back to the shared EMPTY instance.
 */
package app.insets

import android.graphics.Insets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InsetsValuesTest {
    @Test fun maxPerSideAndPlatformRoundTrip() {
        val max = InsetsValues.max(InsetsValues(10, 0, 0, 24), InsetsValues(0, 30, 0, 16))
        assertEquals(InsetsValues(10, 30, 0, 24), max)
        assertEquals("Insets{left=10, top=30, right=0, bottom=24}", max.toString())
        // 31810 is ((1*31+2)*31+3)*31+4, so the hash combines left, top, right and bottom in that
        // order.
        assertEquals(31810, InsetsValues(1, 2, 3, 4).hashCode())
        assertEquals(Insets.of(1, 2, 3, 4), InsetsValues(1, 2, 3, 4).toPlatformInsets())
        assertSame(InsetsValues.EMPTY, InsetsValues.from(Insets.of(0, 0, 0, 0)))
        assertEquals(InsetsValues.EMPTY, InsetsValues(0, 0, 0, 0))
    }
}
