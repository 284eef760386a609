/*
 * Models a payment request and serialises it as a meldavel:pay URI with URL-encoded text fields;
 * the three-argument constructor sets nonce to "static", no expiry and no contract.
 */
package chain.tx

import java.math.BigInteger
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

  val isZeroAmount: Boolean
    get() = amount.signum() == 0

  fun toUri(): String {
    val enc = URLEncoder.encode(to, "UTF-8")
    val encToken = URLEncoder.encode(token, "UTF-8")
    val encNonce = URLEncoder.encode(nonce, "UTF-8")
    // The c parameter is left out when contract is empty.
    val c = if (contract.isNotEmpty()) "&c=${URLEncoder.encode(contract, "UTF-8")}" else ""
    return "meldavel:pay?to=$enc&amount=$amount&token=$encToken&nonce=$encNonce&exp=$expiresAt$c"
  }

  companion object {
    val accountIdPattern = Regex("^(([a-z\\d]+[-_])*[a-z\\d]+\\.)*([a-z\\d]+[-_])*[a-z\\d]+\$")
  }
}
