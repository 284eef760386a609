package app.navigation

import app.near.WalletAccount
import androidx.compose.runtime.MutableState

class SecretKeyLoader(
    private val session: app.account.MainViewModel,
    private val account: WalletAccount,
    private val outputState: MutableState<String?>,
) {

    suspend fun load() {
        // Each call replaces outputState with the key returned for account.
        outputState.value = session.revealSecretKey(account)
    }

}
