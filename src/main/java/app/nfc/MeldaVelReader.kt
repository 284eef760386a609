/*
 * Reads MeldaVel payment requests from NFC, either through an IsoDep SELECT exchange, a dump of
 * raw Ultralight pages or standard Ndef, and writes requests onto tags; results go out through
 * resultCallback as NfcEvent values. TagDiscoveryCallback does the routing: it writes
 * pendingRequest when one is set and otherwise tries tryHceTap, then readMifareTag, then
 * readNdefTag. The read paths throw IllegalStateException when data is missing, and the callback
 * turns such exceptions into NfcError. Adapter lookup tries NfcManager first and
 * NfcAdapter.getDefaultAdapter second.
 */
package app.nfc

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import chain.tx.TapPayload
import chain.tx.TapPayloadFormat
import com.melsavan.near.ScanFix
import com.melsavan.near.nfc.HaloHceService
import java.io.ByteArrayOutputStream

/**
 * NFC reader/writer in three transports, tried in this order on a tap:
 *
 * 1. **Phone-to-phone (HCE)** — APDU exchange with the customer's phone,
 *    which emulates the payment card via [HaloHceService].
 * 2. **Stickers (NTAG/Ultralight)** — raw page reads → TLV → NDEF.
 * 3. **Fallback** — standard [Ndef] tech.
 */
class MeldaVelReader(
    internal val activity: Activity,
    val resultCallback: (NfcEvent) -> Unit
) {
    var busy: Boolean = false
    /**
     * While this is non-null, the next tag discovered is written with it instead of being read; it
     * is cleared only after a successful write.
     */
    var pendingRequest: TapPayload? = null
    /** True while reader mode is on; MainActivity keeps it. */
    var readerActive: Boolean = false
    /** True while this app is the preferred HCE service. */
    private var preferredActive: Boolean = false

    /** Application context for system-service and PackageManager queries. */
    internal val context = activity.applicationContext

    /**
     * Returns false if the PackageManager query itself throws, so callers treat the feature as
     * absent.
     */
    fun hasSystemFeature(name: String): Boolean = try {
        context.packageManager.hasSystemFeature(name)
    } catch (e: Exception) {
        false
    }

    // ───────── HCE targeting via CardEmulation ─────────

    fun setPreferredService(enabled: Boolean) {
        // Fall back to NfcAdapter.getDefaultAdapter.
        val adapter = getNfcAdapter()
            ?: (try { NfcAdapter.getDefaultAdapter(context) } catch (e: Exception) { null })
            ?: return
        // NFC being off or HCE being unsupported leaves the preferred service unset, and the flag
        // records that.
        if (!adapter.isEnabled || !hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            preferredActive = false
            return
        }
        val emulation = try {
            CardEmulation.getInstance(adapter)
        } catch (e: Exception) { preferredActive = false; return }
        try {
            if (enabled) {
                emulation.setPreferredService(
                    activity,
                    ComponentName(activity, HaloHceService::class.java)
                )
            } else {
                emulation.unsetPreferredService(activity)
            }
            // The flag changes only after CardEmulation accepted the call; any exception resets it
            // to false, even when enabling was requested.
            preferredActive = enabled
        } catch (e: Exception) {
            preferredActive = false
        }
    }

    /**
     * Runs inside reader-mode's polling callback: select the MeldaVel AID on
     * the peer phone and pull its payment request. Returns true if handled.
     */
    fun tryHceTap(tag: Tag): Boolean {
        // A tag without IsoDep returns false, so the caller moves on to the sticker and NDEF
        // paths.
        val isoDep = IsoDep.get(tag) ?: return false
        isoDep.connect()
        // Timeout in milliseconds for each transceive to the peer phone.
        isoDep.timeout = 3000
        try {
            val aid = TapPayloadFormat.aid
            // SELECT by AID: header, AID bytes, Le.
            val select = byteArrayOf(
                0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()
            ) + aid + byteArrayOf(0x00)
            val response = isoDep.transceive(select)
            val (body, success) = TapPayloadFormat.splitStatus(response)
            // A non-success status word returns false, and the tap falls through to the other
            // transports.
            if (!success) return false
            resultCallback(NfcPayload(TapPayload.fromBytes(body), false))
            return true
        } finally {
            @Suppress("SwallowedException")
            try { isoDep.close() } catch (e: Exception) { /* best-effort close */ }
        }
    }

    // ───────── Standard NDEF tag read/write ─────────

    fun readNdefTag(tag: Tag) {
        // Throwing here lets TagDiscoveryCallback report the message as an NfcError.
        val ndef = Ndef.get(tag) ?: throw IllegalStateException("Empty tag")
        ndef.connect()
        try {
            val message = ndef.getNdefMessage()
                ?: throw IllegalStateException("Empty tag")
            resultCallback(NfcPayload(parsePaymentRequest(message), true))
        } finally {
            @Suppress("SwallowedException")
            try { ndef.close() } catch (e: Exception) { /* best-effort close */ }
        }
    }

    // ───────── Raw MIFARE Ultralight / NTAG sticker read ─────────

    fun readMifareTag(tag: Tag) {
        val mu = MifareUltralight.get(tag)
        mu.connect()
        try {
            // Read user memory from page 4 on, four pages per call.
            val userMemory = ByteArrayOutputStream()
            var page = 4
            while (page < 52 && userMemory.size() < 256) {
                // Each readPages call returns 16 bytes (four 4-byte pages), so pages 4 to 51 give
                // at most 12 reads, or 192 bytes.
                val data = mu.readPages(page)
                userMemory.write(data)
                page += 4
            }
            val memory = userMemory.toByteArray()

            var i = 0
            while (i < memory.size) {
                val type = memory[i].toInt() and 0xFF
                when {
                    // 0x00 is a one-byte NULL TLV with no length field, so only the type byte is
                    // skipped.
                    type == 0x00 -> { i++; continue }
                    type == 0xFE -> break // terminator before any NDEF TLV
                    else -> {
                        var pos = i + 1
                        var len = memory[pos++].toInt() and 0xFF
                        // A length byte of 0xFF means the next two bytes hold a big-endian length:
                        // 03 FF 01 2C gives len 300, with the value starting four bytes after the
                        // type.
                        if (len == 0xFF) {
                            len = ((memory[pos].toInt() and 0xFF) shl 8) or
                                (memory[pos + 1].toInt() and 0xFF)
                            pos += 2
                        }
                        // Type 0x03 is the NDEF Message TLV. With 03 0F, the message is the 15
                        // bytes that follow; any other type is skipped by its length.
                        if (type == 0x03) {
                            val message = NdefMessage(memory.copyOfRange(pos, pos + len))
                            resultCallback(NfcPayload(parsePaymentRequest(message), true))
                            return
                        }
                        i = pos + len
                    }
                }
            }
            // Reached when the terminator or the end of the dump comes before any NDEF TLV.
            throw IllegalStateException("This tag has no MeldaVel payment request")
        } finally {
            @Suppress("SwallowedException")
            try { mu.close() } catch (e: Exception) { /* best-effort close */ }
        }
    }

    fun writeNdefTag(tag: Tag, payload: TapPayload) {
        // The Android Application Record is added next to the pay URI so that a scan outside
        // reader mode opens this package.
        val message = NdefMessage(
            arrayOf(
                NdefRecord.createUri(payload.toUri()),
                NdefRecord.createApplicationRecord(activity.packageName)
            )
        )
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            ndef.connect()
            try {
                if (!ndef.isWritable) {
                    resultCallback(TagWriteResult(false, "Tag is read-only")); return
                }
                // Compares the tag's capacity with the serialized size of the whole message, both
                // records included.
                if (ndef.maxSize < message.toByteArray().size) {
                    resultCallback(
                        TagWriteResult(false, "Tag too small (${ndef.maxSize} bytes)")
                    ); return
                }
                ndef.writeNdefMessage(message)
            } finally {
                @Suppress("SwallowedException")
                try { ndef.close() } catch (e: Exception) { /* best-effort close */ }
            }
        } else {
            // An unformatted tag is formatted and written with the message in a single format
            // call.
            val formatable = NdefFormatable.get(tag) ?: run {
                resultCallback(TagWriteResult(false, "Tag doesn't support NDEF")); return
            }
            formatable.connect()
            try { formatable.format(message) } finally {
                @Suppress("SwallowedException")
                try { formatable.close() } catch (e: Exception) { /* best-effort close */ }
            }
        }
        // Early failure returns and thrown write exceptions skip this line, so pendingRequest
        // stays set and the next tap tries the write again.
        pendingRequest = null
        resultCallback(TagWriteResult(true, "Tag ready — customers can tap to pay"))
    }

    // ───────── NFC adapter lifecycle ─────────

    fun getNfcStatus(): NfcState {
        // Fall back to NfcAdapter.getDefaultAdapter.
        val adapter = getNfcAdapter()
            ?: try { NfcAdapter.getDefaultAdapter(context) } catch (e: Exception) { null }
        // No adapter but FEATURE_NFC maps to UNAVAILABLE, and no adapter at all maps to
        // UNSUPPORTED; an adapter that is off gives OFF, and one missing HCE gives READY_NO_HCE.
        return when {
            adapter == null ->
                if (hasSystemFeature(PackageManager.FEATURE_NFC)) NfcState.UNAVAILABLE else NfcState.UNSUPPORTED
            !adapter.isEnabled -> NfcState.OFF
            !hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) -> NfcState.READY_NO_HCE
            else -> NfcState.READY
        }
    }

    /**
     * Returns null when NfcManager is missing or the lookup throws.
     */
    fun getNfcAdapter(): NfcAdapter? {
        return try {
            (context.getSystemService(Context.NFC_SERVICE) as? NfcManager)?.defaultAdapter
        } catch (e: Exception) { null }
    }

    companion object {
        /** Parses the first MeldaVel pay URI found among the message's records. */
        fun parsePaymentRequest(message: NdefMessage): TapPayload {
            // Records are checked in order; the first one that converts to a URI and passes
            // ScanFix.isPayUri is used.
            val uri = message.records.firstNotNullOfOrNull { record ->
                record.toUri()?.toString()?.takeIf { ScanFix.isPayUri(it) }
            } ?: throw IllegalStateException("This tag has no MeldaVel payment request")
            return TapPayload.fromUri(uri)
        }
    }
}

/** The reader's current NFC state, read as a property. */
val MeldaVelReader.nfcStatus: NfcState get() = getNfcStatus()
