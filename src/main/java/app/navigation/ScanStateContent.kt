package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.account.PaymentStatus
import app.account.Waiting
import app.nfc.NfcState
import app.icons.NfcIcon
import app.ui.PulseHalo
import app.ui.components.QrCode

/**
 * Shows the QR section while showQr is active, otherwise the scan frame, whose second argument
 * is true only when the NFC state is READY.
 */
class ScanStateContent(
    @JvmField val status: PaymentStatus,
    @JvmField val nfcState: NfcState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, showQr: Boolean) {
        if (showQr) {
            // Assumes status is a Waiting whenever showQr is true; any other
            // subtype throws ClassCastException.
            QrCode((status as Waiting).payload.toUri(), Modifier.fillMaxWidth())
        } else {
            PulseHalo(
                Modifier,
                nfcState == NfcState.READY,
                280,
            ) { Icon(NfcIcon, null) }
        }
    }
}
