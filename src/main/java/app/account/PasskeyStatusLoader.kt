package app.account

import android.app.Application
import app.meldaVel.AssetLinkVerifier
import app.meldaVel.PasskeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PasskeyStatusLoader(private val owner: MainViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val application = owner.getApplication<Application>()

        // Verification runs on the IO dispatcher. The value is assigned after control returns to
        // the caller's context.
        val status = withContext(Dispatchers.IO) {
            AssetLinkVerifier(PasskeyManager.rpId, application).verify()
        }

        owner.passkeyStatus.value = status
    }
}
