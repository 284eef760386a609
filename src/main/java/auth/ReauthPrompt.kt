package auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.meldaVel.CompletionCallback
import kotlinx.coroutines.suspendCancellableCoroutine

private const val AUTHENTICATORS =
    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

/**
 * Asks for the biometric or screen lock again. Returns "" once confirmed, else the prompt's error
 * text; without any authenticator there is nothing to confirm, which counts as confirmed.
 */
suspend fun showReauthPrompt(activity: FragmentActivity): String = promptCredential(activity, "Confirm it's you", null, 1) ?: ""

/** Resumes with null on success or when no authenticator is available, else with the error text. */
internal suspend fun promptCredential(activity: FragmentActivity, title: String, subtitle: String?, mode: Int): String? {
    if (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) return null
    return suspendCancellableCoroutine { continuation ->
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), CompletionCallback(continuation, mode)).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle).setAllowedAuthenticators(AUTHENTICATORS).build()
        )
    }
}
