/*
 * Checks that CCMParameters and GCMParameters encode their nonce and tag length as DER, and that
 * the GCM encoding parses back through Bouncy Castle's own GCMParameters.
 */
package app.codec

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AeadParametersTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test fun encodesNonceAndTagLengthAsDer() {
        val nonce = byteArrayOf(1, 2, 3)
        // The default tag length of 12 is left out.
        assertEquals("30050403010203", hex(CCMParameters().apply { data = nonce; icvLen = 12 }.encoded))
        val encoded = GCMParameters().apply { data = nonce; icvLen = 16 }.encoded
        // Unlike the default of 12 for CCM, a tag length of 16 is written out, which makes this
        // encoding three bytes longer.
        assertEquals("30080403010203020110", hex(encoded))
        val parsed = org.bouncycastle.internal.asn1.cms.GCMParameters.getInstance(encoded)
        assertEquals(16, parsed.icvLen)
        assertArrayEquals(nonce, parsed.nonce)
    }
}
