package com.melsavan.near.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.nfc.TapSession
import chain.tx.TapPayloadFormat

/**
 * The card side of a phone-to-phone tap: answers SELECT of our AID with the request in
 * [TapSession] followed by 90 00; 6A 82 when there is none, 69 85 when it has expired or the
 * command is not ours.
 */
class HaloHceService : HostApduService() {
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val aid = TapPayloadFormat.aid
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid
        if (commandApdu.size < select.size || !commandApdu.copyOfRange(0, select.size).contentEquals(select)) {
            return TapPayloadFormat.statusRefused
        }
        val payload = TapSession.currentPayload ?: return TapPayloadFormat.statusNotFound
        if (payload.isExpired(System.currentTimeMillis() / 1000)) return TapPayloadFormat.statusRefused
        TapSession.tapFlow.value += 1
        return payload.toBytes() + TapPayloadFormat.statusOk
    }

    override fun onDeactivated(reason: Int) {}
}
