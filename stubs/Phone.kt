/*
 * Stand-in for the phone around the app under Robolectric (a device can't be had here): its
 * network, its screen lock with the biometric/screen-lock prompt (answered by the user through the
 * driver or by a test), and its keystore. prepare() sets up a fresh phone before MainActivity starts.
 */
package stubs

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities

object Phone {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var keyStore: KeyStoreStandIn
        private set

    fun prepare(screenLock: Boolean = false) {
        // One process has one Application; Robolectric makes one per test, so the view-model
        // factory's cached Application of an earlier test is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        keyStore = KeyStoreStandIn.install()
        setOnline(true)
        setScreenLock(screenLock)
    }

    /** Whether the active network reports internet access, as ConnectivityManager tells the app. */
    fun setOnline(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A phone with a screen lock (and a fingerprint) has an authenticator; one without has none. */
    fun setScreenLock(on: Boolean) {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(on)
            setAuthenticatorType(if (on) BiometricManager.Authenticators.BIOMETRIC_STRONG else 0)
        }
        shadowOf(context.getSystemService(KeyguardManager::class.java)!!).setIsDeviceSecure(on)
        keyStore.deviceSecure = on
    }

    val promptShowing: Boolean get() = ShadowBiometricPrompt.getCurrentPrompt() != null

    /** The user's answer to the prompt on screen: "succeed", "fail" (one bad attempt) or "cancel". */
    fun answerPrompt(answer: String) {
        check(promptShowing) { "no prompt is showing" }
        when (answer) {
            "succeed" -> {
                keyStore.authenticatedAt = SystemClock.elapsedRealtime()
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            }
            "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce()
            "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            else -> throw IllegalArgumentException("answer succeed, fail or cancel")
        }
    }
}
