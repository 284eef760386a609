/*
 * Holds fixed byte constants for a tap payload format, plus a helper that strips a two-byte
 * trailer and tests it against marker.
 */
package chain.tx

internal object TapPayloadFormat {
  val prefix: ByteArray = byteArrayOf(0xF0.toByte()) + "MELSAVAN".toByteArray(Charsets.UTF_8)
  val marker: ByteArray = byteArrayOf(0x90.toByte(), 0x00)
  val tagA: ByteArray = byteArrayOf(0x6A, 0x82.toByte())
  val tagB: ByteArray = byteArrayOf(0x69, 0x85.toByte())

  // Splits off the trailing two bytes and reports whether they equal [marker].
  fun splitMarker(bs: ByteArray): Pair<ByteArray, Boolean> {
    // Shorter input gives an empty body and false.
    if (bs.size < 2) return Pair(ByteArray(0), false)
    return Pair(bs.copyOfRange(0, bs.size - 2), bs.copyOfRange(bs.size - 2, bs.size).contentEquals(marker))
  }
}
