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

internal suspend fun startPayRequest(scope: CoroutineScope, amountText: String, selectedToken: String, hasMemo: Boolean, vm: MainViewModel, account: WalletAccount) {
    try {
        val token = when {
            selectedToken.isBlank() || selectedToken == "near" -> TokenInfo.NEAR
            else -> {
                val meta = NearRpcClient.getTokenMetadata(selectedToken.trim())
                TokenInfo(selectedToken.trim(), meta.second, meta.first)
            }
        }
        // A blank amount becomes zero; other text is parsed at the token's decimals.
        val amount = if (amountText.isBlank()) BigInteger.ZERO else AmountParser.parse(amountText, token.decimals)
        val memo = if (hasMemo) vm.storage.loadMemo() else ""
        // Random 8-byte nonce, hex-encoded
        val nonceBytes = ByteArray(8)
        SecureRandom().nextBytes(nonceBytes)
        // Each byte formats as two hex digits, so the nonce is always 16 characters; expiresAt is
        // Unix seconds plus 300, five minutes ahead.
        val tap = TapPayload(
            to          = account.id,
            amount      = amount,
            token       = token.id,
            nonce       = nonceBytes.joinToString("") { "%02x".format(it) },
            expiresAt   = System.currentTimeMillis() / 1000 + 300,
            memo        = memo
        )
        val balance = vm.getBalance(account.id, token)
        TapSession.currentPayload = tap
        val host = vm.getHost() as MainActivity
        host.nfcWanted = true
        host.runOnUiThread { host.toggleNfc(host.nfcAdapter?.isEnabled == true) }
        vm.payState.value = PayState.WAITING(tap, token, false)
        // The counter is read after WAITING is set and before the observer launches, so the
        // observer reacts only to later taps.
        val ttl = TapSession.tapFlow.value
        vm.signJob = scope.launch {
            observePayload(vm, ttl)
        }
        vm.scanJob = scope.launch {
            confirmTransaction(vm, account, tap, token, balance)
        }
    } catch (e: Exception) {
        vm.reportError("Couldn't start request", e, "Could not start")
    }
}
