package app.nfc

import chain.tx.TapPayload

/**
 * A payment request that was read, with fromTag telling tag reads apart from HCE.
 */
data class NfcPayload(
    val payload: TapPayload,
    /** True when read from an NDEF tag rather than over HCE. */
    val fromTag: Boolean
) : NfcEvent()
