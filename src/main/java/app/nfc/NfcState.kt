package app.nfc

/** NFC availability as MeldaVelReader.getNfcStatus reads it. */
enum class NfcState {
    READY, READY_NO_HCE, OFF, UNAVAILABLE, UNSUPPORTED;

    /** Reading tags needs only an enabled adapter, not card emulation. */
    val isUsable: Boolean get() = this == READY || this == READY_NO_HCE
}
