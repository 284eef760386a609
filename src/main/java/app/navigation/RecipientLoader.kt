package app.navigation

import app.near.WalletAccount
import androidx.compose.runtime.MutableState

class RecipientLoader(
    private val session: app.account.MainViewModel,
    private val lookupKey: WalletAccount,
    private val outputState: MutableState<String?>,
) {

    suspend fun load() {
        // Each call replaces outputState with the key returned for lookupKey.
        outputState.value = session.revealSecretKey(lookupKey)
    }

}
