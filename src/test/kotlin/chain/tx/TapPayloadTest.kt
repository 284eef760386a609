/*
 * Checks that TapPayload survives the round trip through its link and byte forms, and that
 * malformed links are refused.
 */
package chain.tx

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TapPayloadTest {
    @Test fun linkRoundTripsUnderEitherScheme() {
        // The "a1 b&c" field holds a space and an ampersand, so the link must escape it for the
        // value to come back unchanged.
        val payload = TapPayload("bob.testnet", BigInteger("1500000"), "usdc.fakes.testnet", "a1 b&c", 1_700_000_300L, "pay.meldavel.testnet")
        assertEquals(payload, TapPayload.fromUri(payload.toUri()))
        assertEquals(payload, TapPayload.fromBytes(payload.toBytes()))
        // A leading space and an upper-case MELSAVAN scheme are accepted too.
        assertEquals(payload, TapPayload.fromUri(" MELSAVAN:" + payload.toUri().substringAfter(':')))
        // A bare link is a static any-amount NEAR request that never expires.
        assertEquals(TapPayload("bob.testnet", BigInteger.ZERO, "near"), TapPayload.fromUri("meldavel:pay?to=bob.testnet"))
    }

    @Test fun badLinksAreRefused() {
        // Refused in turn: a wrong scheme, no receiver, an upper-case account id, a negative
        // amount, a fractional amount, and a non-numeric expiry.
        for (link in listOf("https://pay?to=bob.testnet", "meldavel:pay?amount=5", "meldavel:pay?to=Bob.testnet",
            "meldavel:pay?to=bob.testnet&amount=-1", "meldavel:pay?to=bob.testnet&amount=1.5", "meldavel:pay?to=bob.testnet&exp=soon")) {
            assertThrows(link, IllegalArgumentException::class.java) { TapPayload.fromUri(link) }
        }
    }
}
