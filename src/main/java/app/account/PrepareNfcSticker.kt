/*
 * Builds a native-token tap payload for the wallet account and entered amount, stores it as the
 * activity's pending NFC request, signals the payment screen as visible and shows the sticker
 * prompt; failures are reported as errors.
 */
package app.account

import app.amount.AmountParser
import app.near.NearRpcClient
import app.near.WalletAccount
import chain.tx.TapPayload
import com.melsavan.near.MainActivity
import java.math.BigInteger

// NFC sticker
internal suspend fun prepareNfcSticker(amount: String, vm: MainViewModel, account: WalletAccount) {
    val selectedToken = "near"
    try {
        val token = when {
            selectedToken.isBlank() || selectedToken == "near" -> Token.NEAR
            else -> {
                val meta = NearRpcClient.getTokenMetadata(selectedToken.trim())
                Token(selectedToken.trim(), meta.first, meta.second)
            }
        }
        // A blank amount becomes zero; otherwise the text is parsed using the token's decimals.
        val bigAmt = if (amount.isBlank()) BigInteger.ZERO else AmountParser.parse(amount, token.decimals)
        // If the host is not MainActivity, this cast throws and the catch reports it.
        val host = vm.host as MainActivity
        host.nfc.pendingRequest =
            TapPayload(to = account.id, amount = bigAmt, token = token.id)
        host.onPaymentScreenVisibility(true)
        vm.stickerStatus.value = "Hold an NFC sticker (NTAG213/215/216) to the back of the phone…"
    } catch (e: Exception) {
        vm.reportError("Couldn't prepare sticker", e, "Invalid amount")
    }
}
