package app.account

import app.near.NearRpcClient
import chain.tx.TapPayload

internal suspend fun checkAccount(tap: TapPayload, vm: MainViewModel) {
    // Confirm the receiving account exists before asking anyone to tap.
    val exists = try {
        NearRpcClient.accountExists(tap.to)
    } catch (e: Exception) {
        // A failed lookup returns before any navigation.
        vm.reportError("Can't reach NEAR", e, "Something went wrong"); return
    }
    if (!exists) {
        // Name the account so the user can see exactly which id was wrong.
        vm.reportNotice("Account not found", "${tap.to} doesn't exist on testnet")
        return
    }

    // Navigation, focus and the pay outcome change only once the account is known to exist; this
    // request always uses the native token.
    vm.pushScreen(Destination.Pay)
    vm.host.onPaymentScreenVisibility(false)
    val confirm = Confirm(tap, Token.NEAR, fromTag = false)
    vm.payOutcome.value = confirm
    vm.requestPayment(confirm, amountText = null)
}
