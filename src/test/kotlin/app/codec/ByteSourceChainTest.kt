package app.codec

import org.bouncycastle.internal.asn1.cms.GCMParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteSourceChainTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test fun encodesNonceAndTagLengthAsDer() {
        val nonce = byteArrayOf(1, 2, 3)
        // The default tag length of 12 is left out.
        assertEquals("30050403010203", hex(ByteSourceChain().apply { data = nonce; mode = 12 }.encoded))
        val encoded = ByteSourceChainAlt().apply { data = nonce; mode = 16 }.encoded
        assertEquals("30080403010203020110", hex(encoded))
        val parsed = GCMParameters.getInstance(encoded)
        assertEquals(16, parsed.icvLen)
        assertArrayEquals(nonce, parsed.nonce)
    }
}
