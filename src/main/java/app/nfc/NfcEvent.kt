package app.nfc

/** What a tap hands the view model: a payload read, a tag write's result, or an error. */
sealed class NfcEvent
