/*
 * NfcEvent variant carrying a readable failure message.
 */
package app.nfc

data class NfcError(val message: String) : NfcEvent()
