/*
 * Snapshot of NFC adapter lookups, feature flags, HCE service and reader-mode state, platform
 * details, and the resulting NfcState.
 */
package app.nfc

data class NfcDiagnostics(
    val adapterViaManager: Boolean,
    val adapterViaDefault: Boolean,
    val enabled: Boolean,
    val featureNfc: Boolean,
    val featureHce: Boolean,
    val featureHceF: Boolean,
    val serviceRegistered: Boolean,
    val isDefaultForAid: Boolean?,
    val preferredRequested: Boolean,
    val readerModeActive: Boolean,
    val androidVersion: String,
    val device: String,
    val state: NfcState
)
