package app.nfc

/** The outcome of writing a payment request to a sticker, with the text to show. */
data class TagWriteResult(val success: Boolean, val message: String) : NfcEvent()
