/*
 * Chooses what to draw inside two AnimatedContent blocks: one for the whole screen, one for the
 * payment panel. ScreenContent shows the setup prompt for gated screens until setup is done;
 * otherwise it maps each Destination to its screen. Only the NFC-related screens get the current
 * NfcState. PaymentStateContent draws one column layout per PaymentOutcome. The user's choices
 * either flip showScanner, which the caller watches, or call back into MainViewModel to open
 * pay-by-ID, finish or retry.
 */
package app.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.account.MainViewModel
import app.account.Confirm
import app.account.Destination
import app.account.Done
import app.account.Failed
import app.account.PaymentOutcome
import app.account.Sending
import app.icons.NfcIcon
import app.icons.QrCodeIcon
import app.nfc.NfcState
import app.ui.NearIdIcon
import app.ui.PulseHalo
import app.ui.SetupRequired
import app.ui.StatusHeadline
import app.ui.components.InfoMessage
import app.ui.components.SubmitButton
import app.ui.components.shortAddress
import java.math.BigDecimal
import java.math.RoundingMode

// Content of the screen-level AnimatedContent: the setup prompt while setup is missing, else the screen itself.
@Composable
internal fun AnimatedContentScope.ScreenContent(
  screen: Destination,
  viewModel: MainViewModel,
  context: Context,
  nfcState: State<NfcState>,
  isSetUp: State<Boolean>,
) {
  // Only destinations in screensNeedingSetup are gated, so any other screen renders even before
  // setup. Reading isSetUp.value here makes the content recompose when setup completes.
  if (!isSetUp.value && screen in screensNeedingSetup) {
    SetupRequired(
      onSetUp = { viewModel.startSetup() },
      onOpenSettings = { openAppSettings(context) },
    )
  } else {
    when (screen) {
      Destination.Welcome -> WelcomeScreen(viewModel)
      Destination.Home -> HomeScreen(viewModel)
      Destination.Wallet -> WalletScreen(viewModel)
      Destination.History -> HistoryScreen(viewModel)
      // Pay, Receive, Sticker and Diagnostics get the current NfcState value; the other screens
      // get only the view model.
      Destination.Pay -> PayScreen(viewModel, nfcState.value)
      Destination.Receive -> ReceiveScreen(viewModel, nfcState.value)
      Destination.Sticker -> StickerScreen(viewModel, nfcState.value)
      Destination.Contacts -> ContactsScreen(viewModel)
      Destination.Settings -> SettingsScreen(viewModel)
      Destination.About -> AboutScreen(viewModel)
      Destination.Security -> SecurityScreen(viewModel)
      Destination.Diagnostics -> DiagnosticsScreen(viewModel, nfcState.value)
    }
  }
}

// Content of the payment panel's AnimatedContent: the tap prompt, the confirm card, progress, or the result.
@Composable
internal fun AnimatedContentScope.PaymentStateContent(
  state: PaymentOutcome,
  viewModel: MainViewModel,
  context: Context,
  nfcState: NfcState,
  showScanner: MutableState<Boolean>,
) {
  Column(
    modifier = Modifier.fillMaxSize().padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    when (state) {
      PaymentOutcome.Initial -> {
        // Together with the weighted spacer below the headline, this splits the free height
        // equally. That centres the halo and text and pushes the two buttons to the bottom.
        Spacer(Modifier.weight(1f))
        // The halo animates only while nfcState.isUsable is true, so it stays still when NFC is
        // off or missing.
        PulseHalo(pulsing = nfcState.isUsable, size = 280) {
          Icon(NfcIcon, contentDescription = null)
        }
        Spacer(Modifier.height(24.dp))
        // READY and READY_NO_HCE get the same tap prompt. Each other NFC state says why tapping won't
        // work and points to the settings or the QR fallback.
        when (nfcState) {
          NfcState.READY, NfcState.READY_NO_HCE ->
            StatusHeadline("Hold near the other phone", "Back to back, or tap a MeldaVel sticker")

          // OFF is the only state with an action button, and it needs the Context passed in to
          // open the system NFC settings.
          NfcState.OFF -> {
            StatusHeadline("NFC is off", "Turn it on to tap and pay")
            Button(onClick = { openNfcSettings(context) }) {
              Text("Open NFC settings")
            }
          }

          NfcState.UNAVAILABLE ->
            StatusHeadline("NFC isn't responding", "Restart the phone, or scan the receiver's QR code")

          NfcState.UNSUPPORTED ->
            StatusHeadline("No NFC reported by this phone", "Scan the receiver's QR code instead")
        }
        Spacer(Modifier.weight(1f))
        // This only sets showScanner to true. Whatever observes that state is responsible for
        // showing the scanner.
        SubmitButton(
          "Scan QR instead",
          Modifier.fillMaxWidth(),
          outlined = true,
          icon = QrCodeIcon,
          onClick = { showScanner.value = true },
        )
        Spacer(Modifier.height(12.dp))
        SubmitButton(
          "Pay by NEAR ID",
          Modifier.fillMaxWidth(),
          outlined = true,
          icon = NearIdIcon,
          onClick = { viewModel.openPayById() },
        )
      }

      is Confirm -> ConfirmCard(viewModel, state)

      is Sending -> {
        Spacer(Modifier.weight(1f))
        PulseHalo(size = 200) {
          CircularProgressIndicator()
        }
        // For example, amount 1234567 with 6 decimals becomes 1.234567 and is cut to 1.2345.
        // Amount 50 with 6 decimals becomes 0.0000, and the next line turns that into "0".
        val token = state.token
        // Atomic units → at most 4 decimals, rounded down; "0" when nothing is left.
        val decimal = BigDecimal(state.amount).movePointLeft(token.decimals).setScale(4, RoundingMode.DOWN)
          .stripTrailingZeros()
        // The signum check makes a zero amount print as "0" whatever its scale. toPlainString
        // avoids exponent form: 100000000 with 6 decimals strips to 1E+2 but prints "100".
        val amount = if (decimal.signum() != 0) decimal.toPlainString() else "0"
        StatusHeadline("Sending $amount ${token.symbol}", "Signed on this phone \u00b7 finalising on NEAR")
        Spacer(Modifier.weight(1f))
      }

      is Done -> {
        val token = state.token
        // This repeats the Sending formatting exactly, so a change to one must be made to the
        // other or the two screens will show different amounts.
        val decimal = BigDecimal(state.amount).movePointLeft(token.decimals).setScale(4, RoundingMode.DOWN)
          .stripTrailingZeros()
        val amount = if (decimal.signum() != 0) decimal.toPlainString() else "0"
        // Arguments are title, amount line, shortened recipient and transaction hash. onDone hands
        // control back through finishPayment.
        ResultCard(
          "Paid",
          "$amount ${token.symbol}",
          "to " + state.to.shortAddress(),
          state.hash,
          onDone = { viewModel.finishPayment() },
        )
      }

      is Failed -> {
        Spacer(Modifier.weight(1f))
        Icon(
          Icons.Filled.Warning,
          contentDescription = null,
          modifier = Modifier.size(64.dp),
          tint = AppTheme.errorColor,
        )
        Spacer(Modifier.height(16.dp))
        StatusHeadline("Didn't go through")
        Spacer(Modifier.height(16.dp))
        // The failure reason is whatever message the Failed state carries.
        InfoMessage("Payment failed", state.message)
        Spacer(Modifier.weight(1f))
        // Retrying goes back through the view model, which decides which PaymentOutcome to show
        // next.
        SubmitButton(
          "Try again",
          Modifier.fillMaxWidth(),
          onClick = { viewModel.retryPayment() },
        )
      }
    }
  }
}
