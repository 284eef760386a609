/*
 * Token identity and decimal places. NEAR uses id near and 24 decimals.
 */
package app.account

data class Token(val id: String, val symbol: String, val decimals: Int) {
    companion object {
        val NEAR = Token("near", "NEAR", 24)
    }
}
