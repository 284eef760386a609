/*
 * Converts bytes to and from Base58 text by treating them as one unsigned big integer that is
 * divided or multiplied by 58, with leading zero bytes mapped to leading '1' characters.
 */
package chain.tx

import java.math.BigInteger

internal object Base58 {
  private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
  val radix: BigInteger = BigInteger.valueOf(58)

  fun encode(input: ByteArray): String {
    if (input.isEmpty()) return ""
    var n = BigInteger(1, input)
    val out = StringBuilder()
    while (n > BigInteger.ZERO) {
      val (q, r) = n.divideAndRemainder(radix)
      n = q
      out.append(ALPHABET[r.toInt()])
    }
    // Zero bytes are appended before the reverse so they land in front, so [0,0,1] becomes "112".
    for (b in input) {
      if (b != 0.toByte()) break
      out.append('1')
    }
    return out.reverse().toString()
  }

  fun decode(s: String): ByteArray {
    if (s.isEmpty()) return ByteArray(0)
    var n = BigInteger.ZERO
    for (c in s) {
      val i = ALPHABET.indexOf(c)
      require(i >= 0) { "Invalid base58 character '$c'" }
      n = n.multiply(radix).add(BigInteger.valueOf(i.toLong()))
    }
    var body = n.toByteArray()
    // Strips the sign byte that toByteArray adds when the high bit is set.
    if (body.size > 1 && body[0] == 0.toByte()) body = body.copyOfRange(1, body.size)
    if (n == BigInteger.ZERO) body = ByteArray(0)
    val leadingZeros = s.takeWhile { it == '1' }.length
    return ByteArray(leadingZeros) + body
  }
}
