/*
 * A no-argument action whose kind picks one of three submissions, each launched as a coroutine so
 * invoke returns at once. The first constructor always builds kind 2, which loads an account's
 * secret key into a String? state on a caller-given scope. The second builds kind 0, which imports
 * a key from mode, secret and account-input states, or kind 1, which starts a payment request for
 * the active account. States are read when invoke runs, not when the action is built.
 */
package app.navigation

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.account.ImportKeyAction
import app.account.startPayRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.near.WalletAccount
import app.account.MainViewModel

class SubmitAction : () -> Unit {
    val kind: Int
    val viewModel: MainViewModel
    val first: MutableState<*>
    val second: Any?
    val third: Any?
    /** Kind 0: whether the import adds a passkey-guarded device key. */
    var passkey: MutableState<Boolean>? = null

    /**
     * Here second holds the scope and third the account, unlike the states stored by the other
     * constructor.
     */
    constructor(scope: CoroutineScope, viewModel: MainViewModel, account: WalletAccount, state: MutableState<*>) : super() {
        this.kind = 2
        this.second = scope
        this.viewModel = viewModel
        this.third = account
        this.first = state
    }

    /**
     * Any kind other than 0 or 1 falls to the else branch, whose casts expect the first
     * constructor's field types.
     */
    constructor(viewModel: MainViewModel, first: MutableState<*>, second: MutableState<*>, third: MutableState<*>, kind: Int, passkey: MutableState<Boolean>? = null) : super() {
        this.kind = kind
        this.viewModel = viewModel
        this.first = first
        this.second = second
        this.third = third
        this.passkey = passkey
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val secretState = second as MutableState<*>
                val accountInput = (third as MutableState<*>).value as String
                val secret = secretState.value as String
                // Mode 2 gives true; mode 1 or any other value gives false.
                val isPhrase = first.value as Int == 2
                // Mode 1 imports a secret key and mode 2 a seed phrase, which ImportKeyAction checks.
                viewModel.viewModelScope.launch {
                    // A null passkey state counts as false.
                    ImportKeyAction(viewModel, isPhrase, secret, accountInput, passkey?.value == true).run()
                }
            }
            1 -> {
                val human = first.value as String
                val tokenId = (second as MutableState<*>).value as String
                val checked = (third as MutableState<*>).value as Boolean
                val account = viewModel.activeAccount.value
                // With no current account nothing happens: no flows are cancelled and no request
                // starts.
                if (account != null) {
                    // Active flows are cancelled before the request task is launched.
                    viewModel.cancelActiveFlows()
                    viewModel.viewModelScope.launch {
                        // this is the launched coroutine's scope, handed to startPayRequest.
                        startPayRequest(this, human, tokenId, checked, viewModel, account)
                    }
                }
            }
            else -> {
                val account = third as WalletAccount
                @Suppress("UNCHECKED_CAST")
                val task = SecretKeyLoader(viewModel, account, first as MutableState<String?>)
                (second as CoroutineScope).launch { task.load() }
            }
        }
        return Unit
    }
}
