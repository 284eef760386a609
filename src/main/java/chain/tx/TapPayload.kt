/*
 * Models a payment request and serialises it as a meldavel:pay URI with URL-encoded text fields;
 * the three-argument constructor sets nonce to "static", no expiry and no contract.
 */
package chain.tx

import java.math.BigInteger
import java.net.URLDecoder
import java.net.URLEncoder

data class TapPayload(
  val to: String,
  val amount: BigInteger,
  val token: String,
  val nonce: String,
  val expiresAt: Long,
  val contract: String
) {
  constructor(to: String, amount: BigInteger, token: String) : this(to, amount, token, "static", 0L, "")

  /**
   * A zero expiresAt never expires; otherwise the payload expires only when now is strictly later
   * than expiresAt.
   */
  fun isExpired(now: Long): Boolean = expiresAt != 0L && now > expiresAt

  fun isZeroAmount(): Boolean = amount.signum() == 0

  fun toUri(): String {
    val enc = URLEncoder.encode(to, "UTF-8")
    val encToken = URLEncoder.encode(token, "UTF-8")
    val encNonce = URLEncoder.encode(nonce, "UTF-8")
    // The c parameter is left out when contract is empty.
    val c = if (contract.isNotEmpty()) "&c=${URLEncoder.encode(contract, "UTF-8")}" else ""
    return "meldavel:pay?to=$enc&amount=$amount&token=$encToken&nonce=$encNonce&exp=$expiresAt$c"
  }

  /** What HaloHceService hands a reader: the UTF-8 bytes of [toUri]. */
  fun toBytes(): ByteArray = toUri().toByteArray(Charsets.UTF_8)

  companion object {
    val accountIdPattern = Regex("^(([a-z\\d]+[-_])*[a-z\\d]+\\.)*([a-z\\d]+[-_])*[a-z\\d]+\$")
    private val payPrefix = Regex("^(meldavel|melsavan):(//)?pay\\?", RegexOption.IGNORE_CASE)

    /**
     * Reads a link that [toUri] writes, under either scheme; a missing amount is any amount, a
     * missing token is NEAR, a missing nonce is "static" and a missing exp never expires.
     */
    fun fromUri(uri: String): TapPayload {
      val text = uri.trim()
      val match = payPrefix.find(text) ?: throw IllegalArgumentException("Not a payment link")
      val query = text.substring(match.range.last + 1).split('&').filter { it.isNotEmpty() }.associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
      }
      val to = query["to"].orEmpty()
      require(to.length in 2..64 && accountIdPattern.matches(to)) { "Invalid receiver" }
      val amount = (query["amount"] ?: "0").toBigIntegerOrNull()
      require(amount != null && amount.signum() >= 0) { "Invalid amount" }
      val exp = requireNotNull((query["exp"] ?: "0").toLongOrNull()) { "Invalid expiry" }
      return TapPayload(to, amount, query["token"] ?: "near", query["nonce"] ?: "static", exp, query["c"].orEmpty())
    }

    fun fromBytes(bytes: ByteArray): TapPayload = fromUri(String(bytes, Charsets.UTF_8))
  }
}
