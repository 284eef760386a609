/*
 * Renders a payment-request screen whose layout is picked by the PaymentStatus passed to
 * renderContent: a token and amount form while requesting, a waiting view with an NFC or QR
 * handoff, a result card once paid, and an expiry notice. The form inputs live in MutableState
 * holders supplied by the caller, so edits made here are what SubmitAction reads and they persist
 * across recomposition. Cancel, result dismissal and new request all go through session.goBack().
 */
package app.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.RoundingMode
import app.account.Paid
import app.account.PaymentStatus
import app.account.Waiting
import app.nfc.NfcState
import app.ui.components.ActionButton
import app.ui.components.AmountField
import app.ui.components.InfoMessage
import app.ui.components.SubmitButton
import app.ui.components.shortAddress

/**
 * Holds no state of its own; every write goes to a caller-owned MutableState, so the same holders
 * can be shared with other screens.
 */
class PaymentRequestContent(
    private val session: app.account.MainViewModel,
    private val nfcStatus: app.nfc.NfcState,
    private val tokenId: MutableState<String>,
    private val amount: MutableState<String>,
    private val usingContract: MutableState<Boolean>,
    private val showQr: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.renderContent(status: PaymentStatus) {
        // Requested gets tighter vertical padding (4dp top, 10dp bottom) than every other status
        // (24dp each), leaving more height for the form.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = if (status is PaymentStatus.Requested) 4.dp else 24.dp, bottom = if (status is PaymentStatus.Requested) 10.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (status) {
                PaymentStatus.Requested -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each button is highlighted by exact string equality, so a tokenId set
                        // elsewhere to any other value highlights neither button.
                        ActionButton("NEAR", tokenId.value == "near") { tokenId.value = "near" }
                        ActionButton("USDC", tokenId.value == "usdc.fakes.testnet") { tokenId.value = "usdc.fakes.testnet" }
                    }
                    // Any token other than "near" is labelled USDC.
                    AmountField(amount.value, { amount.value = it }, if (tokenId.value != "near") "USDC" else "NEAR", Modifier.weight(1f).fillMaxWidth())
                    // The switch only appears when a contract is set, but usingContract is always passed to
                    // requestPayment.
                    if (session.payContract.value.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text("One-time session via ${session.payContract.value}", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            Switch(usingContract.value, { usingContract.value = it }, colors = SwitchDefaults.colors(checkedTrackColor = AccentColor))
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The button is always enabled, so an empty amount is submitted as well; only
                    // the label changes to offer the payer the choice.
                    SubmitButton(
                        text = if (amount.value.isEmpty()) "Let payer choose amount" else "Request ${amount.value}",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                        onClick = SubmitAction(session, amount, tokenId, usingContract, 1)
                    )
                }

                is Waiting -> {
                    // Worked example: amount 1234500 with 6 decimals moves to 1.2345, is truncated
                    // to 1.234500 and stripped to "1.2345". With 24 decimals an amount of 1
                    // truncates to 0.000000, whose signum is 0, so "0" is shown instead of the
                    // stripped zero.
                    Text(
                        if (status.payload.isZeroAmount()) "Any amount" else "${status.payload.amount.toBigDecimal().movePointLeft(status.token.decimals).setScale(6, RoundingMode.DOWN).stripTrailingZeros().let { if (it.signum() == 0) "0" else it.toPlainString() }} ${status.token.symbol}",
                        style = MaterialTheme.typography.headlineMedium
                    )
                    // The tapped flag switches both the wording and the colour to the accent,
                    // marking that a tap was registered.
                    Text(
                        if (status.tapped) "Tapped \u2014 waiting for the payment to land\u2026" else "to ${status.payload.to.shortAddress()}",
                        color = if (status.tapped) AccentColor else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.weight(1f))
                    // Keyed on showQr, so toggling the button below animates between the QR and
                    // NFC views built by ScanStateContent.
                    AnimatedContent(targetState = showQr.value, label = "qr") { qr ->
                        ScanStateContent(status, nfcStatus)(this, qr)
                    }
                    Spacer(Modifier.weight(1f))

                    // Hint follows the QR toggle first, then the reported NFC state
                    Text(
                        if (showQr.value) "Payer scans this with MeldaVel" else when (nfcStatus) {
                            NfcState.READY -> "Ask the payer to tap their phone to yours"
                            NfcState.READY_NO_HCE -> "This phone can't be tapped to receive \u2014 showing QR"
                            NfcState.OFF -> "NFC is off \u2014 showing QR is the fallback"
                            NfcState.UNAVAILABLE -> "NFC isn't responding \u2014 use QR"
                            NfcState.UNSUPPORTED -> "No NFC reported \u2014 use QR"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Cancel only calls goBack(); this screen does not clear the amount or
                        // token states itself.
                        SubmitButton("Cancel", Modifier.weight(1f), outlined = true, onClick = { session.goBack() })
                        // Flipping showQr drives both the AnimatedContent above and this button's
                        // own label and icon.
                        SubmitButton(
                            if (showQr.value) "Use NFC" else "Show QR",
                            Modifier.weight(1f),
                            icon = if (showQr.value) Icons.Filled.Nfc else Icons.Filled.QrCode,
                            onClick = { showQr.value = !showQr.value }
                        )
                    }
                }

                is Paid -> {
                    // Uses the same truncated formatting as the waiting amount; a zero-amount
                    // payload shows "Payment in" instead of a number. Dismissing the card also
                    // calls goBack().
                    ResultCard("Received", if (status.payload.isZeroAmount()) "Payment in" else "${status.payload.amount.toBigDecimal().movePointLeft(status.token.decimals).setScale(6, RoundingMode.DOWN).stripTrailingZeros().let { if (it.signum() == 0) "0" else it.toPlainString() }} ${status.token.symbol}", "on ${status.payload.to.shortAddress()}", status.hash) { session.goBack() }
                }

                PaymentStatus.Expired -> {
                    Spacer(Modifier.weight(1f))
                    // The validity wording is a fixed string; this branch is shown only when the
                    // status passed in is Expired.
                    InfoMessage("Request expired", "Requests are valid for 5 minutes and single-use.")
                    Spacer(Modifier.weight(1f))
                    // A new request is reached through the same goBack() call as Cancel.
                    SubmitButton("New request", Modifier.fillMaxWidth(), onClick = { session.goBack() })
                }
            }
        }
    }
}
