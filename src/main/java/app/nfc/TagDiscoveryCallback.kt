package app.nfc

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef

/**
 * Reader-mode callback: routes a discovered tag to the matching
 * [MeldaVelReader] transport.
 */
internal class TagDiscoveryCallback(private val reader: MeldaVelReader) : NfcAdapter.ReaderCallback {
    /**
     * A pending write request takes priority, so any tag tapped while one is set is written, not
     * read.
     */
    override fun onTagDiscovered(tag: Tag) {
        val pending = reader.pendingRequest
        val resultCallback = reader.resultCallback

        try {
            if (pending != null) {
                reader.writeNdefTag(tag, pending)
                return
            }

            // If the HCE exchange returns false, the tag falls through to the sticker and NDEF
            // checks. Exceptions from any transport become an NfcError below.
            val techs = tag.techList
            // 1. Phone-to-phone (HCE): customer's phone emulates the payment
            //    card, our IsoDep APDU exchange pulls the marker+payload.
            if (IsoDep::class.java.name in techs && reader.tryHceTap(tag)) return

            // 2. Stickers (NTAG/Ultralight): harvest raw pages, NDEF inside.
            if (MifareUltralight::class.java.name in techs) {
                reader.readMifareTag(tag)
                return
            }

            // 3. Fallback: standard NDEF tag.
            if (Ndef.get(tag) != null) {
                reader.readNdefTag(tag)
                return
            }

            resultCallback.invoke(NfcError("Not a MeldaVel phone or sticker"))
        } catch (e: Exception) {
            // Falls back to a retry hint when the exception has no message.
            resultCallback.invoke(
                NfcError(
                    e.message ?: "Tap failed — hold the phones together a bit longer"
                )
            )
        }
    }
}
