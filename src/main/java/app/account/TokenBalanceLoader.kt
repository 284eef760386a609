package app.account

import android.app.Application
import app.meldaVel.AssetLinkVerifier
import app.meldaVel.PasskeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TokenBalanceLoader(private val owner: MainViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val pending = owner.passkeyStatus
        val application = owner.getApplication<Application>()

        // Verification runs on the IO dispatcher. The value is assigned after control returns to
        // the caller's context.
        val verifier = withContext(Dispatchers.IO) {
            AssetLinkVerifier(PasskeyManager.rpId, application).verify()
        }

        pending.value = verifier
    }
}
