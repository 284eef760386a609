package app.nfc

import chain.tx.TapPayload
import kotlinx.coroutines.flow.MutableStateFlow

/** The request this phone serves over HCE, and a counter HaloHceService bumps on each read. */
object TapSession {
    @Volatile var currentPayload: TapPayload? = null
    val tapFlow = MutableStateFlow(0)
}
