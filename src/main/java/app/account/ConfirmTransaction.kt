package app.account

import app.near.WalletAccount
import chain.tx.TapPayload
import java.math.BigInteger

/**
 * Delegates to the view model; startPayRequest launches this as scanJob.
 */
internal suspend fun confirmTransaction(vm: MainViewModel, account: WalletAccount, tap: TapPayload, info: TokenInfo, balance: BigInteger) {
    vm.watchIncomingRequest(account.id, tap, info, balance)
}
