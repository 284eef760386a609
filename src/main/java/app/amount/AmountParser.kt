package app.amount

import java.math.BigDecimal
import java.math.BigInteger

/** Reads a typed decimal amount ("1", "1.5", ".5") as the token's smallest units. */
object AmountParser {
    private val decimal = Regex("^(\\d+\\.?\\d*|\\.\\d+)$")

    /** Blank text is zero; a sign, other characters or more than [decimals] fraction digits are refused. */
    fun parse(text: String, decimals: Int): BigInteger {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return BigInteger.ZERO
        require(decimal.matches(trimmed)) { "Invalid amount" }
        val value = BigDecimal(trimmed)
        require(value.stripTrailingZeros().scale() <= decimals) { "Invalid amount" }
        return value.movePointRight(decimals).toBigIntegerExact()
    }
}
