package app.meldaVel

import androidx.biometric.BiometricPrompt
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes the continuation at most once: with the message on error, with null on a result.
class CompletionCallback(
    continuation: Continuation<String?>, val mode: Int
) : BiometricPrompt.AuthenticationCallback() {
    /**
     * Set before resuming. Once it is true, later error or success calls return without
     * touching the continuation.
     */
    var resumed = false;
    val continuation: Continuation<String?> = continuation

    override fun onAuthenticationError(errorCode: Int, msg: CharSequence) {
        when (mode) {
            0 -> {
                if (!resumed) {
                    // An error resumes with a non-null String and a result resumes with null, so
                    // the resumed value alone tells them apart.
                    resumed = true; continuation.resume(msg.toString()); return;
                }
                return
            }
            else -> { if(!resumed) { resumed = true; continuation.resume( msg.toString()); return } ; return}
        }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        when (mode) {
            0 -> {
                if (!resumed) {
                    resumed = true; continuation.resume(null); return;
                }
                return
            }
            else -> { if(!resumed) { resumed = true; continuation.resume( null); return } ; return }
        }
    }
}
