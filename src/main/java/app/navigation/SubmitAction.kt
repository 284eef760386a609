package app.navigation

import androidx.lifecycle.viewModelScope
import app.near.WalletAccount
import app.main.AddAccountTask
import app.account.MainViewModel
import app.main.RenameTokenTask

/**
 * The four-argument constructor fixes kind 2. The five-argument one should get 0 or 1: any other
 * value reaches the last branch, which casts second to a scope and third to a WalletAccount.
 */
class SubmitAction : j3.a_2 {
    val kind: Int
    val viewModel: MainViewModel
    val first: O.d0_2<*>
    val second: Any?
    val third: Any?

    constructor(scope: s3.x_2, viewModel: MainViewModel, account: WalletAccount, state: O.d0_2<*>) : super() {
        this.kind = 2
        this.second = scope
        this.viewModel = viewModel
        this.third = account
        this.first = state
    }

    constructor(viewModel: MainViewModel, first: O.d0_2<*>, second: O.d0_2<*>, third: O.d0_2<*>, kind: Int) : super() {
        this.kind = kind
        this.viewModel = viewModel
        this.first = first
        this.second = second
        this.third = third
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val secretState = second as O.d0_2<*>
                // Mode 1 is always complete; mode 2 needs a phrase of at least 12 words.
                val complete = first.value as Int == 1 ||
                    (first.value as Int == 2 && (secretState.value as String).trim().split("\\s+".toRegex()).size >= 12)
                val accountInput = (third as O.d0_2<*>).value as String
                val secret = secretState.value as String
                val isPhrase = first.value as Int == 2
                // The task is launched even when complete is false; the flag travels with it.
                s3.z_2.p(viewModel.viewModelScope, null, null,
                    AddAccountTask(viewModel, complete, secret, accountInput, isPhrase, null), 3)
            }
            1 -> {
                val human = first.value as String
                val tokenId = (second as O.d0_2<*>).value as String
                val checked = (third as O.d0_2<*>).value as Boolean
                val account = viewModel.currentAccount.value
                // With no current account nothing happens: no flows are cancelled and no rename
                // starts.
                if (account != null) {
                    // Active flows are cancelled before the rename task is launched.
                    viewModel.cancelActiveFlows()
                    s3.z_2.p(viewModel.viewModelScope, null, null,
                        RenameTokenTask(tokenId, human, checked, viewModel, account, null), 3)
                }
            }
            else -> {
                val account = third as WalletAccount
                val task = AccountUpdateTask(viewModel, account, first, null)
                // This runs in the supplied scope, not viewModelScope, and hands the task the
                // state passed as first.
                s3.z_2.p(second as s3.x_2, null, null, task, 3)
            }
        }
        return Unit
    }
}
