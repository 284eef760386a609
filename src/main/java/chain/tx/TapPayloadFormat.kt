/*
 * Holds fixed byte constants for a tap payload format, plus a helper that strips a two-byte
 * trailer and tests it against statusOk.
 */
package chain.tx

internal object TapPayloadFormat {
  val aid: ByteArray = byteArrayOf(0xF0.toByte()) + "MELSAVAN".toByteArray(Charsets.UTF_8)
  val statusOk: ByteArray = byteArrayOf(0x90.toByte(), 0x00)
  val statusNotFound: ByteArray = byteArrayOf(0x6A, 0x82.toByte())
  val statusRefused: ByteArray = byteArrayOf(0x69, 0x85.toByte())

  // Splits off the trailing two bytes and reports whether they equal [statusOk].
  fun splitStatus(bs: ByteArray): Pair<ByteArray, Boolean> {
    // Shorter input gives an empty body and false.
    if (bs.size < 2) return Pair(ByteArray(0), false)
    return Pair(bs.copyOfRange(0, bs.size - 2), bs.copyOfRange(bs.size - 2, bs.size).contentEquals(statusOk))
  }
}
