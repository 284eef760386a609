/*
 * Forwards the account id, payload, token and prior balance to vm.watchIncoming.
 */
package app.account

import app.near.WalletAccount
import chain.tx.TapPayload
import java.math.BigInteger

internal suspend fun confirmTransaction(vm: MainViewModel, account: WalletAccount, tap: TapPayload, info: Token, balance: BigInteger) {
    vm.watchIncoming(account.id, tap, info, balance)
}
