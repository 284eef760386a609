package com.melsavan.near

import app.account.ActivityHandle
import app.account.MainViewModel
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import auth.promptCredential
import auth.showReauthPrompt
import com.melsavan.near.nfc.HaloHceService
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.nfc.MeldaVelReader
import app.nfc.NfcDiagnostics
import app.nfc.NfcError
import app.nfc.NfcEvent
import app.nfc.NfcPayload
import app.nfc.TagWriteResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import app.nfc.NfcState
import app.nfc.TagDiscoveryCallback
import app.nfc.nfcStatus
import app.account.ResultForwarder
import chain.tx.TapPayloadFormat

/**
 * The only activity. It hosts the Compose UI, enables/disables reader mode for in-app
 * contactless scanning, sets [HaloHceService] as the preferred service while wanted, and
 * handles payment-link intents.
 */
class MainActivity : AppCompatActivity(), ActivityHandle {

    internal lateinit var nfc: MeldaVelReader

    val viewModel by viewModels<MainViewModel>()

    private var paymentScreenVisible = false       // gates reader mode; set by onPaymentScreenVisibility
    var nfcWanted = false                   // gates the preferred HCE service
    internal val nfcState = mutableStateOf(NfcState.OFF)     // latest NFC availability
    private var stoppedAt = 0L              // realtime ms when the activity last stopped
    private var fetchWaiter: CompletableDeferred<String?>? = null

    /**
     * True while the reauth prompt is showing. The stop time is not recorded meanwhile, so the
     * app-lock inactivity check doesn't re-lock the app right after the prompt.
     */
    private var authInProgress = false

    companion object {
        /** Inactivity after which the app locks again. */
        private const val LOCK_AFTER_MS = 30_000L

        private const val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

    // Re-evaluates reader mode and the preferred HCE service from the current NFC state.
    internal fun update() {
        // Refresh NFC state
        val state = nfc.nfcStatus
        nfcState.value = state

        if (state.isUsable && paymentScreenVisible) {
            // When no request is pending, FLAG_READER_SKIP_NDEF_CHECK is added so the platform
            // does not read NDEF from discovered tags. While a request is pending, the NDEF check
            // stays on.
            val skipNdefCheck = nfc.pendingRequest == null
            val adapter = nfc.getNfcAdapter()
                ?: try { NfcAdapter.getDefaultAdapter(nfc.context) } catch (_: Exception) { null }
            if (adapter != null && adapter.isEnabled) {
                val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS or
                    (if (skipNdefCheck) NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK else 0)
                try {
                    val extras = Bundle()
                    // The platform checks every 250 ms whether the tag is still in the field.
                    extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
                    adapter.enableReaderMode(nfc.activity, TagDiscoveryCallback(nfc), flags, extras)
                    // Set only after enableReaderMode returns without throwing.
                    nfc.readerActive = true
                } catch (e: Exception) {
                    nfc.resultCallback(NfcError("Couldn't start NFC reader: " + e.message))
                }
            }
        } else {
            try {
                val adapter = nfc.getNfcAdapter()
                    ?: try { NfcAdapter.getDefaultAdapter(nfc.context) } catch (_: Exception) { null }
                adapter?.disableReaderMode(nfc.activity)
            } catch (_: Exception) {
            }
            // Cleared even if disabling throws, so the flag never reports an active reader after
            // this branch.
            nfc.readerActive = false
        }

        // Our HCE service is preferred only while it is wanted and NFC is READY.
        nfc.setPreferredService(nfcWanted && state == NfcState.READY)
    }

    // -------------------------------------------------------------------
    // OS callbacks
    // -------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge: transparent system bars
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // Must run before the first composition.
        ScanFix.attach(this)
        // Per-activity NFC helper. The callback passes tap results to the view model.
        nfc = MeldaVelReader(this, ResultForwarder(this, 0))
        // The host is set before composition and before handleIntent, so the view model can reach
        // this activity from either.
        viewModel.host = this
        nfcState.value = nfc.nfcStatus

        setContent {
            MelsaVanApp(vm = viewModel)
        }

        // Lock on a fresh start, or in a new process, if the app lock is enabled
        if (!viewModel.lockChecked &&
            viewModel.activeAccount.value != null &&
            viewModel.storage.prefs.getBoolean("app_lock", true)
        ) {
            // Locks only with a new view model: a fresh start, or a rebuild with saved state after
            // the process was killed. Recreation in the same process, such as after rotation, keeps
            // the view model and does not lock. A missing "app_lock" pref counts as enabled.
            viewModel.isLocked.value = true
        }
        viewModel.lockChecked = true

        // Runs last so the lock state is settled before a link reaches the view model.
        handleIntent(intent)
    }

    /** Handles links delivered to the already running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the register call in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must stay balanced.
        unregisterReceiver(adapterStateReceiver)
        try {
            val adapter = nfc.getNfcAdapter()
                ?: try { NfcAdapter.getDefaultAdapter(nfc.context) } catch (_: Exception) { null }
            adapter?.disableReaderMode(nfc.activity)
        } catch (_: Exception) {
        }
        nfc.readerActive = false
        // The HCE service is never preferred while the activity is paused. update() in onResume
        // restores it.
        nfc.setPreferredService(false)
    }

    override fun onResume() {
        super.onResume()
        ScanFix.onResume(this)
        registerReceiver(adapterStateReceiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
        nfcState.value = nfc.nfcStatus
        update()
    }

    override fun onStart() {
        super.onStart()
        // After the app has been in the background (stopped) for >30 s, require auth again.
        // Uses elapsed-realtime so the clock isn't affected by timezone/DST changes.
        if (stoppedAt > 0L &&
            SystemClock.elapsedRealtime() - stoppedAt > LOCK_AFTER_MS &&
            viewModel.activeAccount.value != null &&
            viewModel.storage.prefs.getBoolean("app_lock", true)
        ) {
            // The comparison is strictly greater. Stopped at 100_000 ms and started at 130_000 ms
            // gives 30_000, which does not lock; a start at 130_001 does.
            viewModel.isLocked.value = true
        }
        // Cleared so that a later start with no stop in between cannot re-lock. The stoppedAt > 0
        // guard also skips the very first start.
        stoppedAt = 0L
    }

    override fun onStop() {
        super.onStop()
        // Stops caused by our own reauth prompt don't count as going to the background.
        if (!authInProgress) {
            stoppedAt = SystemClock.elapsedRealtime()
        }
    }

    // -------------------------------------------------------------------
    // Contactless state changes
    // -------------------------------------------------------------------

    /**
     * Fired when the global NFC adapter state flips (on/off). The state is re-read so the UI
     * and reader mode reflect it.
     */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1)) {
                // Transitional states are ignored. A missing extra yields -1, which matches
                // neither branch.
                NfcAdapter.STATE_ON, NfcAdapter.STATE_OFF -> update()
            }
        }
    }

    /**
     * Records whether reader mode is wanted and re-evaluates it on the UI thread.
     */
    override fun onPaymentScreenVisibility(visible: Boolean) {
        // Holds payment-screen visibility, not window focus.
        paymentScreenVisible = visible
        // Callers may be off the UI thread. When already on it, update() runs immediately.
        runOnUiThread { update() }
    }

    // -------------------------------------------------------------------
    // Biometric prompts
    // -------------------------------------------------------------------

    /**
     * Shows the system biometric/device-credential prompt. Resumes with null when no
     * authenticator is available.
     */
    override suspend fun authenticateUser(title: String, subtitle: String?): Boolean? =
        suspendCoroutine { continuation ->
            val available = BiometricManager.from(this).canAuthenticate(AUTHENTICATORS) ==
                BiometricManager.BIOMETRIC_SUCCESS

            // Null means no strong biometric or device credential can be used, which differs from
            // false (error or cancel). Callers can tell the two apart.
            if (!available) {
                continuation.resume(null)
                return@suspendCoroutine
            }

            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    continuation.resume(true)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Every error, including a user cancel, resumes false. The continuation may be
                    // resumed only once, and a second resume throws IllegalStateException.
                    continuation.resume(false)
                }

                override fun onAuthenticationFailed() {
                    // Single failed attempt — BiometricPrompt lets the user retry, so we leave
                    // the coroutine pending and wait for a subsequent succeeded/error.
                }
            }

            // The main executor delivers the callbacks, and so the resume, on the UI thread.
            val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback)
            // DEVICE_CREDENTIAL is among the allowed authenticators, so no negative button is set;
            // the builder rejects that combination.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .build()
            )
        }

    /**
     * Confirms the user before a key is stored or unlocked. Null on success and when no
     * authenticator is available (KeyVault then keeps a key that needs none), else the error text.
     */
    suspend fun confirmCredential(title: String, subtitle: String?): String? {
        authInProgress = true
        try {
            return promptCredential(this, title, subtitle, 0)
        } finally {
            authInProgress = false
        }
    }

    /** Turns HaloHceService on or off; the manifest ships it off until there is an account to serve. */
    fun setEmulationEnabled(enabled: Boolean) {
        packageManager.setComponentEnabledSetting(
            ComponentName(this, HaloHceService::class.java),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    /**
     * The diagnostics tap test: reader mode on until the next tap, whose request comes back as its
     * link (or the error's text); null once the test is cancelled.
     */
    suspend fun fetchPayload(): String? {
        val waiter = CompletableDeferred<String?>()
        fetchWaiter = waiter
        onPaymentScreenVisibility(true)
        return try {
            waiter.await()
        } catch (e: CancellationException) {
            null
        } finally {
            fetchWaiter = null
            onPaymentScreenVisibility(false)
        }
    }

    /** Hands [event] to a running tap test; false when none waits. */
    fun completeFetch(event: NfcEvent): Boolean {
        val waiter = fetchWaiter ?: return false
        return waiter.complete(when (event) {
            is NfcPayload -> event.payload.toUri()
            is NfcError -> event.message
            is TagWriteResult -> event.message
        })
    }

    /** Runs the reauth prompt; the inactivity lock is suspended meanwhile. */
    override suspend fun reauthenticate(): String {
        authInProgress = true
        try {
            return showReauthPrompt(this)
        } finally {
            // Runs even if the prompt throws or the coroutine is cancelled, so the inactivity lock
            // is never left suspended.
            authInProgress = false
        }
    }

    // -------------------------------------------------------------------
    // Intent handling (QR deep link)
    // -------------------------------------------------------------------

    private fun handleIntent(intent: Intent?) {
        // 1. Check if it has a standard Data URI (QR codes / Deep Links)
        var paymentLink = intent?.data?.toString()

        // 2. If no Data URI, check for NFC NDEF Discovery (Touchless)
        if (paymentLink == null && intent != null && intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            val message = rawMessages?.firstOrNull() as? NdefMessage
            // Only the first message is read, and within it the first record that converts to a
            // URI.
            paymentLink = message?.records?.firstNotNullOfOrNull { record ->
                record.toUri()?.toString()
            }
        }

        // Links from both sources must pass isPayUri; anything else is dropped without feedback.
        if (paymentLink != null && ScanFix.isPayUri(paymentLink)) {
            viewModel.handlePaymentLink(paymentLink)
        }
    }

    /** Fires a short haptic pulse (tap result feedback). No-op if the user disabled haptics. */
    override fun performHaptic(strong: Boolean) {
        // A missing "haptics" pref counts as enabled.
        if (!viewModel.storage.prefs.getBoolean("haptics", true)) return
        val vibrator = getSystemService(Vibrator::class.java) ?: return
        val effect = if (strong) {
            VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        } else {
            // Timings 0, 40, 60, 40 give two 40 ms pulses 60 ms apart, with no initial delay. A
            // repeat index of -1 plays it once.
            VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 40), -1)
        }
        vibrator.vibrate(effect)
    }

    // -------------------------------------------------------------------
    // Diagnostics snapshot
    // -------------------------------------------------------------------

    /**
     * One-shot NFC stack snapshot.
     *
     * Each probe is wrapped in `try/catch` so one failing query keeps the rest of the
     * diagnostics intact.
     */
    override fun getNfcStatus(): NfcDiagnostics {
        val context = nfc.context
        val adapter = nfc.getNfcAdapter()
            ?: try { NfcAdapter.getDefaultAdapter(context) } catch (_: Exception) { null }

        // Is our HaloHceService visible in queryIntentServices?
        val serviceRegistered = try {
            // setPackage limits the query to this app's own services.
            val intent = Intent(HostApduService.SERVICE_INTERFACE)
                .setPackage(context.packageName)
            context.packageManager
                .queryIntentServices(
                    intent,
                    PackageManager.GET_META_DATA,
                )
                .any { info ->
                    info.serviceInfo.name == HaloHceService::class.java.name
                }
        } catch (_: Exception) { false }

        // Is our service the default HCE handler for the AID? Null when there is no adapter
        // or the query fails.
        val defaultServiceSet: Boolean? = adapter?.let {
            try {
                CardEmulation.getInstance(it).isDefaultServiceForAid(
                    ComponentName(nfc.activity, HaloHceService::class.java),
                    TapPayloadFormat.aid.joinToString("") { "%02X".format(it) },
                )
            } catch (_: Exception) { null }
        }

        return NfcDiagnostics(
            adapterViaManager = nfc.getNfcAdapter() != null,
            adapterViaDefault = try {
                // This asks the system directly, not nfc's adapter, so it can be true while
                // adapterViaManager is false.
                NfcAdapter.getDefaultAdapter(context) != null
            } catch (_: Exception) { false },
            enabled = adapter?.isEnabled == true,
            featureNfc = nfc.hasSystemFeature(PackageManager.FEATURE_NFC),
            featureHce = nfc.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION),
            featureHceF = nfc.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF),
            serviceRegistered = serviceRegistered,
            isDefaultForAid = defaultServiceSet,
            preferredRequested = nfcWanted,
            readerModeActive = nfc.readerActive,
            androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            state = nfc.nfcStatus,
        )
    }
}
