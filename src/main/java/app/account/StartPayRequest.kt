/*
 * Starts a pay request by resolving the token, parsing the amount and building a tap payload with
 * a random hex nonce and an expiry. It publishes the payload to TapSession, flags NFC as wanted,
 * refreshes the activity on the UI thread and sets Waiting. Then it launches two coroutines on the
 * caller's scope, one awaiting the next tap and one watching for the incoming transfer, and keeps
 * their jobs on the view model.
 */
package app.account

import app.amount.AmountParser
import app.near.NearRpcClient
import app.near.WalletAccount
import app.nfc.TapSession
import chain.tx.TapPayload
import com.melsavan.near.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigInteger
import java.security.SecureRandom

internal suspend fun startPayRequest(scope: CoroutineScope, amountText: String, selectedToken: String, useContract: Boolean, vm: MainViewModel, account: WalletAccount) {
    try {
        val token = when {
            selectedToken.isBlank() || selectedToken == "near" -> Token.NEAR
            else -> {
                val meta = NearRpcClient.getTokenMetadata(selectedToken.trim())
                Token(selectedToken.trim(), meta.first, meta.second)
            }
        }
        val amount = if (amountText.isBlank()) BigInteger.ZERO else AmountParser.parse(amountText, token.decimals)
        // Without the flag, the payload's contract field is the empty string.
        val contract = if (useContract) vm.storage.loadContract() else ""
        // Random 8-byte nonce, hex-encoded
        val nonceBytes = ByteArray(8)
        SecureRandom().nextBytes(nonceBytes)
        // expiresAt is in seconds, so a clock of t milliseconds gives t / 1000 + 300, five minutes
        // ahead.
        val tap = TapPayload(
            to          = account.id,
            amount      = amount,
            token       = token.id,
            nonce       = nonceBytes.joinToString("") { "%02x".format(it) },
            expiresAt   = System.currentTimeMillis() / 1000 + 300,
            contract    = contract
        )
        // The balance is read before Waiting is set and is passed unchanged to confirmTransaction.
        val balance = vm.balanceOf(account.id, token)
        TapSession.currentPayload = tap
        val host = vm.host as MainActivity
        host.nfcWanted = true
        host.runOnUiThread { host.update() }
        vm.payState.value = Waiting(tap, token, false)
        // The counter is read after Waiting is set and before the observer launches, so the
        // observer reacts only to later taps.
        val tapsBefore = TapSession.tapFlow.value
        vm.signJob = scope.launch {
            observePayload(vm, tapsBefore)
        }
        vm.scanJob = scope.launch {
            confirmTransaction(vm, account, tap, token, balance)
        }
    } catch (e: Exception) {
        // Any exception here, including a failed metadata lookup, a bad amount or a failed cast,
        // ends the request before Waiting is set.
        vm.reportError("Couldn't start request", e, "Could not start")
    }
}
