/*
 * Feeds ISO 7816 APDUs to the HCE service built by Robolectric and checks its answers against the
 * request held in TapSession. A SELECT for the service's AID returns the payload bytes followed by
 * 90 00 and raises the tapFlow counter by one. With no request held, the service answers not
 * found; a different AID or an expired request is refused and leaves the counter as it was.
 */
package com.melsavan.near.nfc

import app.nfc.TapSession
import chain.tx.TapPayload
import java.math.BigInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class HaloHceServiceTest {
    private val service = Robolectric.buildService(HaloHceService::class.java).create().get()
    private val aid = byteArrayOf(0xF0.toByte()) + "MELSAVAN".toByteArray()
    /**
     * SELECT by name: class 00, instruction A4, P1 04, P2 00, the AID length, the AID itself, then
     * Le 00.
     */
    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00)
    /**
     * ISO 7816 status words: 6A82 means file not found and 6985 means conditions of use not
     * satisfied.
     */
    private val notFound = byteArrayOf(0x6A, 0x82.toByte())
    private val refused = byteArrayOf(0x69, 0x85.toByte())

    @Test fun servesTheHeldRequestOnlyForOurAidWhileItIsValid() {
        Phone.prepare()
        TapSession.currentPayload = null
        assertArrayEquals(notFound, service.processCommandApdu(select, null))

        // The expiry is in epoch seconds, one minute ahead, so the request is valid now.
        val request = TapPayload("bob.testnet", BigInteger.TEN, "near", "n1", System.currentTimeMillis() / 1000 + 60, "")
        TapSession.currentPayload = request
        val reads = TapSession.tapFlow.value
        val response = service.processCommandApdu(select, null)
        assertArrayEquals(byteArrayOf(0x90.toByte(), 0), response.copyOfRange(response.size - 2, response.size))
        assertEquals(request, TapPayload.fromBytes(response.copyOfRange(0, response.size - 2)))
        assertEquals(reads + 1, TapSession.tapFlow.value)

        assertArrayEquals(refused, service.processCommandApdu(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 2, 1, 2, 0), null))
        // An expiresAt of 1 is one second after the epoch and long past.
        TapSession.currentPayload = request.copy(expiresAt = 1)
        assertArrayEquals(refused, service.processCommandApdu(select, null))
        assertEquals(reads + 1, TapSession.tapFlow.value)
    }
}
