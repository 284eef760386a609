/*
 * Checks that AmountParser.parse turns decimal text into smallest units for a token with the given
 * number of decimals: " 1.5 " with 6 trims and scales to 1,500,000, ".5" with 24 gives 5 times ten
 * to the 23rd, and empty text gives zero.
 */
package app.amount

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AmountParserTest {
    @Test fun decimalTextBecomesSmallestUnits() {
        assertEquals(BigInteger.valueOf(1_500_000), AmountParser.parse(" 1.5 ", 6))
        assertEquals(BigInteger.TEN.pow(23).multiply(BigInteger.valueOf(5)), AmountParser.parse(".5", 24))
        assertEquals(BigInteger.valueOf(1_000_000), AmountParser.parse("1.000000", 6))
        assertEquals(BigInteger.ZERO, AmountParser.parse("", 6))
    }

    @Test fun refusesSignsOtherCharactersAndMoreDecimalsThanTheToken() {
        // A seventh decimal digit for a six-decimal token is refused, not rounded.
        for (bad in listOf("-1", "1e3", "1,5", "1.2.3", "1.1234567", "NEAR")) {
            assertThrows(bad, IllegalArgumentException::class.java) { AmountParser.parse(bad, 6) }
        }
    }
}
