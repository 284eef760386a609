/*
 * Little-endian Borsh encoder for the NEAR transaction layout; callers may also write raw bytes
 * straight into [buffer] between calls.
 */
package borsh

import java.io.ByteArrayOutputStream
import java.math.BigInteger

class BorshWriter(initialCapacity: Int) {
    val buffer = ByteArrayOutputStream(initialCapacity)

    fun writeU8(value: Int) = buffer.write(value and 0xff)

    fun writeU64(value: Long) = writeLittleEndian(value, 8)

    /** Unsigned 128-bit value, 16 bytes little-endian; must lie in 0 until 2^128. */
    fun writeU128(value: BigInteger) {
        require(value.signum() >= 0 && value.bitLength() <= 128) { "u128 out of range: $value" }
        val bigEndian = value.toByteArray()
        for (i in 0 until 16) buffer.write(if (i < bigEndian.size) bigEndian[bigEndian.size - 1 - i].toInt() else 0)
    }

    /** u32 byte length, then the UTF-8 bytes. */
    fun writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeLittleEndian(bytes.size.toLong(), 4)
        buffer.write(bytes)
    }

    private fun writeLittleEndian(value: Long, size: Int) {
        for (shift in 0 until size) buffer.write((value shr (shift * 8) and 0xffL).toInt())
    }
}
