/*
 * Stand-ins for NFC (devices that can't be had here): what the phone's reader meets when something
 * is held to its back, each a tag behind the platform's own tag service (INfcTag), so that
 * MeldaVelReader's own IsoDep, MifareUltralight, Ndef and NdefFormatable code runs against it:
 * another phone whose card side is this app's own HaloHceService holding that phone's request;
 * stickers (NTAG page memory with an NDEF TLV, a plain NDEF tag, an unformatted tag, read-only and
 * too-small ones); and a reader phone that selects our AID and reads what our HaloHceService hands
 * out.
 */
package stubs

import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import app.nfc.TapSession
import chain.tx.TapPayload
import com.melsavan.near.nfc.HaloHceService
import org.robolectric.Robolectric
import org.robolectric.annotation.Implements

/** Something held to the phone's back, as the platform's tag service presents it. */
abstract class FakeTag(private val techs: IntArray, private val id: ByteArray = byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)) : INfcTag {
    val tag: Tag get() = Tag(id, techs, techs.map { extras(it) }.toTypedArray(), 1, 0L, this)
    open fun extras(tech: Int): Bundle = if (tech == NFC_A) Bundle().apply { putShort(NfcA.EXTRA_SAK, 0); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x44, 0)) } else Bundle()

    override fun asBinder(): IBinder = Binder()
    override fun connect(nativeHandle: Int, technology: Int) = SUCCESS
    override fun reconnect(nativeHandle: Int) = SUCCESS
    override fun getTechList(nativeHandle: Int) = techs
    override fun isNdef(nativeHandle: Int) = false
    override fun isPresent(nativeHandle: Int) = true
    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean) = TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
    override fun ndefRead(nativeHandle: Int): NdefMessage? = null
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage) = ERROR_IO
    override fun ndefMakeReadOnly(nativeHandle: Int) = ERROR_IO
    override fun ndefIsWritable(nativeHandle: Int) = false
    override fun formatNdef(nativeHandle: Int, key: ByteArray) = ERROR_IO
    override fun rediscover(nativeHandle: Int): Tag? = null
    override fun setTimeout(technology: Int, timeout: Int) = SUCCESS
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true

    companion object {
        const val NFC_A = 1
        const val ISO_DEP = 3
        const val NDEF = 6
        const val NDEF_FORMATABLE = 7
        const val MIFARE_ULTRALIGHT = 9
        const val SUCCESS = 0
        const val ERROR_IO = -1
    }
}

/** A sticker whose NDEF message the platform reads and writes; [writable] and [maxSize] as its chip allows. */
open class NdefSticker(var message: NdefMessage?, val writable: Boolean = true, val maxSize: Int = 492) :
    FakeTag(intArrayOf(NFC_A, NDEF)) {
    override fun extras(tech: Int): Bundle = if (tech != NDEF) super.extras(tech) else Bundle().apply {
        putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
        putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        putParcelable(Ndef.EXTRA_NDEF_MSG, message)
    }

    override fun isNdef(nativeHandle: Int) = true
    override fun ndefIsWritable(nativeHandle: Int) = writable
    override fun ndefRead(nativeHandle: Int) = message
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage): Int {
        if (!writable || msg.toByteArray().size > maxSize) return ERROR_IO
        message = msg
        return SUCCESS
    }
}

/** An NTAG21x sticker (NTAG215 by default): 4-byte pages, READ (30 xx) answers 16 bytes, NDEF as a TLV from page 4. */
class NtagSticker(private val pages: Int = 135) : FakeTag(intArrayOf(NFC_A, MIFARE_ULTRALIGHT, NDEF)) {
    val memory = ByteArray(pages * 4).also {
        // Capability container in page 3: NDEF magic, version 1.0, data area size / 8, read/write.
        it[12] = 0xE1.toByte(); it[13] = 0x10; it[14] = ((pages - 4) * 4 / 8).toByte()
        it[16] = 0x03; it[17] = 0; it[18] = 0xFE.toByte()
    }
    private val capacity get() = (pages - 4) * 4 - 4

    override fun extras(tech: Int): Bundle = if (tech != NDEF) super.extras(tech) else Bundle().apply {
        putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity)
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
        putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
    }

    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        val page = data.getOrElse(1) { 0 }.toInt() and 0xFF
        // A READ past the last page is answered with a NAK; one near the end rolls over to page 0.
        if (data.size != 2 || data[0] != 0x30.toByte() || page >= pages) return TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, ByteArray(16) { memory[(page * 4 + it) % memory.size] })
    }

    override fun isNdef(nativeHandle: Int) = true
    override fun ndefIsWritable(nativeHandle: Int) = true
    override fun ndefRead(nativeHandle: Int): NdefMessage? {
        val length = memory[17].toInt() and 0xFF
        return if (memory[16] == 0x03.toByte() && length > 0) NdefMessage(memory.copyOfRange(18, 18 + length)) else null
    }

    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage): Int {
        val bytes = msg.toByteArray()
        if (bytes.size > capacity || bytes.size > 254) return ERROR_IO
        memory.fill(0, 16, memory.size)
        memory[16] = 0x03; memory[17] = bytes.size.toByte()
        bytes.copyInto(memory, 18)
        memory[18 + bytes.size] = 0xFE.toByte()
        return SUCCESS
    }
}

/** An unformatted sticker: the platform formats it for NDEF and writes the first message in one go. */
class BlankSticker : FakeTag(intArrayOf(NFC_A, NDEF_FORMATABLE)) {
    var message: NdefMessage? = null
    private var formatted = false

    override fun formatNdef(nativeHandle: Int, key: ByteArray): Int { formatted = true; return SUCCESS }
    override fun isNdef(nativeHandle: Int) = formatted
    override fun ndefRead(nativeHandle: Int) = message
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage): Int { message = msg; return SUCCESS }
}

/**
 * Another phone held back to back with ours, its card side our own HaloHceService holding that
 * phone's request; an app that has no request to serve answers 6A 82.
 */
class PeerPhone(private val request: TapPayload?) : FakeTag(intArrayOf(NFC_A, ISO_DEP), byteArrayOf(0x08, 0x01, 0x02, 0x03)) {
    private val service = Robolectric.buildService(HaloHceService::class.java).create().get()

    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        // The peer runs its own copy of the app; ours is set aside while it answers.
        val ours = TapSession.currentPayload
        TapSession.currentPayload = request
        try {
            return TransceiveResult(TransceiveResult.RESULT_SUCCESS, service.processCommandApdu(data, null))
        } finally {
            TapSession.currentPayload = ours
        }
    }
}

/** A payer's phone reading ours: it selects our AID, as the NFC stack routes it to HaloHceService when that is enabled. */
object ReaderPhone {
    private val AID = byteArrayOf(0xF0.toByte()) + "MELSAVAN".toByteArray()

    /** The request our phone served (as its link), or the status word it answered. */
    fun read(): String {
        val component = ComponentName(Phone.context, HaloHceService::class.java)
        if (Phone.context.packageManager.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return "6A82"
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + byteArrayOf(0x00)
        val response = Robolectric.buildService(HaloHceService::class.java).create().get().processCommandApdu(select, null)
        val ok = response.size >= 2 && response[response.size - 2] == 0x90.toByte() && response.last() == 0.toByte()
        return if (ok) String(response, 0, response.size - 2) else response.joinToString("") { "%02X".format(it) }
    }
}

/**
 * Tag technologies over the tag service, as on a phone: with these, connect, close and IsoDep's
 * transceive run their own code instead of Robolectric's shadows that skip the tag service.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
class TagTechnologyStandIn

@Implements(IsoDep::class)
class IsoDepStandIn
