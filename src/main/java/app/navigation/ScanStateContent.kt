package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import app.account.PaymentStatus
import app.account.WaitingPaymentStatus
import app.nfc.NfcState
import widgets.ScanFrame

/**
 * Shows the balance section while tap is active, otherwise the scan frame, whose second argument
 * is true only when the NFC state is READY.
 */
class ScanStateContent(
    @JvmField val viewModel: PaymentStatus,
    @JvmField val scanState: NfcState,
) : (AnimatedContentScope, Boolean, Composer, Int) -> Unit {
    override fun invoke(scope: AnimatedContentScope, tapActive: Boolean, composer: Composer, flags: Int) {
        if (tapActive) {
            composer.startReplaceGroup(1095376418)
            // Assumes viewModel is a WaitingPaymentStatus whenever tapActive is true; any other
            // subtype throws ClassCastException.
            getBalanceSection((viewModel as WaitingPaymentStatus).waiting.payload(), composer, 0)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-403003874)
            ScanFrame(
                null,
                scanState == NfcState.READY,
                280,
                rememberComposableLambda(-1247496935, PaymentScanBody(viewModel, 5), composer),
                composer,
                3456,
                1,
            )
            composer.endReplaceGroup()
        }
    }
}
