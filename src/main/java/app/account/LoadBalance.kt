package app.account

import app.near.NearRpcClient
import app.near.WalletAccount
import app.near.WalletException
import java.math.BigInteger
import java.util.concurrent.CancellationException

internal suspend fun loadBalance(vm: MainViewModel, account: WalletAccount) {
    // This catch must come before the Exception one, because CancellationException is an Exception
    // and would otherwise be reported as a failure.
    try {
        vm.balance.value = NearRpcClient.getAccountBalance(account.id)
        vm.notFunded.value = false
    } catch (e: CancellationException) {
        throw e // Rethrow cancellation so coroutine teardown keeps working
    } catch (e: Exception) {
        // An account the RPC reports as missing is shown as a zero balance, not a network error.
        val notFunded = e is WalletException && e.message?.contains("does not exist") == true
        // Detection relies only on the message text.
        if (notFunded) {
            vm.balance.value = BigInteger.ZERO
            vm.notFunded.value = true
        } else {
            vm.reportError("Couldn't load balance", e, "Network error")
        }
    }
}
