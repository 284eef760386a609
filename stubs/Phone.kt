/*
 * Stand-in for the phone around the app under Robolectric (a device can't be had here): its
 * network, its screen lock with the biometric/screen-lock prompt (answered by the user through the
 * driver or by a test), its keystore, its NFC adapter (what is held to it: Nfc.kt), its camera and
 * the system's permission dialog. prepare() sets up a fresh phone before MainActivity starts.
 */
package stubs

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.MessageDigest
import org.robolectric.shadows.ShadowSigningInfo
import android.nfc.NfcAdapter
import android.os.Handler
import android.view.ViewGroup
import androidx.core.view.children
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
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
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.Instant

object Phone {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var keyStore: KeyStoreStandIn
        private set

    fun prepare(screenLock: Boolean = false) {
        // One process has one Application; Robolectric makes one per test, so the view-model
        // factory's cached Application of an earlier test is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The phone's clock (System.currentTimeMillis in the app) reads its uptime: start it at today's date.
        if (SystemClock.uptimeMillis() < Instant.now().toEpochMilli() / 2) ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()))
        keyStore = KeyStoreStandIn.install()
        setOnline(true)
        setScreenLock(screenLock)
        shadowOf(context.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_NFC, true)
            setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        }
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        // The certificate this build of the app is signed with, as the package manager reports it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signingCertificate)) }
        Passkeys.reset()
    }

    val signingCertificate = Signature(ByteArray(64) { (it * 31 + 7).toByte() })

    /** SHA-256 of the signing certificate as assetlinks.json writes it ("AB:CD:…"). */
    val signingFingerprint: String
        get() = MessageDigest.getInstance("SHA-256").digest(signingCertificate.toByteArray()).joinToString(":") { "%02X".format(it) }

    /** Turns NFC on or off in the phone's settings; the system tells apps by broadcast. */
    fun setNfc(on: Boolean) {
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on)
        context.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, if (on) NfcAdapter.STATE_ON else NfcAdapter.STATE_OFF))
    }

    /** Holds [thing] to the phone's back: the reader mode of the app in front discovers it. */
    fun hold(thing: FakeTag) = shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(thing.tag)

    /** Holds a QR code of [text] to the camera: the scanner's decoder reports it as it would on a phone. */
    fun showQr(activity: Activity, text: String) {
        val scanner = generateSequence(listOf(activity.window.decorView)) { views -> views.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<BarcodeView>().firstOrNull() ?: throw IllegalStateException("the camera isn't open")
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(scanner) as Handler
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
    }

    private var answered: Any? = null
    private val denials = mutableMapOf<String, Int>()

    /**
     * The system's permission dialog: the app's open request answered [granted] or not. After one
     * refusal the app may explain and ask again; after a second, only the app's settings page can
     * grant it (then [grantInSettings]). False when no request is open.
     */
    fun answerPermission(activity: Activity, granted: Boolean): Boolean {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return false
        answered = request
        val permissions = request.requestedPermissions
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        else permissions.forEach { denials[it] = (denials[it] ?: 0) + 1; shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, denials[it] == 1) }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivered as the system does, which also ends the activity's open request.
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java).apply { isAccessible = true }
            .invoke(activity, request.requestCode, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
        return true
    }

    /** The user turns the camera permission on in the app's settings page. */
    fun grantInSettings(activity: Activity) = shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)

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
