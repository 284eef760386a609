package app.account

import app.nfc.NfcDiagnostics

/** What the view model asks of the activity that hosts it. */
interface ActivityHandle {
    fun onPaymentScreenVisibility(visible: Boolean)

    /** True on success, false on error or cancel, null when no authenticator is available. */
    suspend fun authenticateUser(title: String, subtitle: String?): Boolean?

    suspend fun reauthenticate(): String

    fun performHaptic(strong: Boolean)

    fun getNfcStatus(): NfcDiagnostics
}
