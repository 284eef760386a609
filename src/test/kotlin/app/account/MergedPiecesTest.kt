/*
 * Exercises several small callable classes, each built with an integer selector as its last
 * argument, by invoking them the way AndroidX activity, biometric, broadcast and lifecycle code
 * would call them. Each test then checks the value or side effect that the selector yields. The
 * activity field serves as context, lifecycle owner and back-press target for the activity,
 * receiver and scanner tests. JUnit makes a new test instance for every test, so each test starts
 * with its own unfinished activity.
 */
package app.account

import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.FullyDrawnReporter
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import app.meldaVel.CompletionCallback
import app.meldaVel.UiLambda
import app.navigation.ScannerLifecycleObserver
import app.near.TxRecord
import app.near.WalletAccount
import charging.ChargeListener
import com.journeyapps.barcodescanner.BarcodeView
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.BroadcastListener

/** The library pieces that live in the app's folders, each called as its library would call it. */
@RunWith(RobolectricTestRunner::class)
class MergedPiecesTest {
    /**
     * setup() runs the activity through create, start and resume, so its view-model store,
     * factories and back dispatcher exist, and isFinishing starts out false.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test fun uiLambdaFormatsKeysAndBuildsTheTransition() {
        // Selector 0 renders a byte as two uppercase hex digits read unsigned, so -1 gives FF;
        // selector 1 uses lowercase with a leading zero, so 10 gives 0a.
        assertEquals("FF", UiLambda(0)((-1).toByte()))
        assertEquals("0a", UiLambda(1)(10.toByte()))
        assertEquals(12, UiLambda(8)(100))
        // Selectors 5 and 6 return the value passed as the first constructor argument of a
        // TxRecord and of a WalletAccount.
        assertEquals("h", UiLambda(5)(TxRecord("h", "a", "b", null, 0, true, null)))
        assertEquals("id", UiLambda(6)(WalletAccount("id", "pk", "secret", null)))
        // Selector 4 returns the Kotlin class of whatever it is given.
        assertEquals(Waiting::class, UiLambda(4)(Waiting(chain.tx.TapPayload("a.testnet", java.math.BigInteger.ONE, "near"), Token.NEAR, false)))
        // Selector 7 ignores its argument; only the string form of the enter transition is
        // checked, for both a fade and a slide.
        val transform = UiLambda(7)(null) as ContentTransform
        assertTrue(transform.targetContentEnter.toString().let { "Fade" in it && "Slide" in it })
    }

    @Test fun completionCallbackResumesOnceWithTheErrorOrNull() {
        // The result is made through its single declared constructor, forced open by reflection.
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(null, 1) as BiometricPrompt.AuthenticationResult
        // The error comes first, so the continuation resumes with its message; the test only
        // passes if the later success is dropped, since a cancellable continuation resumed twice
        // throws.
        val failed = runBlocking {
            suspendCancellableCoroutine<String?> { c -> CompletionCallback(c, 0).run { onAuthenticationError(10, "nope"); onAuthenticationSucceeded(result) } }
        }
        assertEquals("nope", failed)
        // With selector 1 the order is reversed: success resumes with null and the late error must
        // be ignored.
        assertNull(runBlocking {
            suspendCancellableCoroutine<String?> { c -> CompletionCallback(c, 1).run { onAuthenticationSucceeded(result); onAuthenticationError(10, "late") } }
        })
    }

    @Test fun activityLambdaGivesTheActivityLaziesAndABackDispatcherThatFinishes() {
        // The store and the factory are checked by identity, so selectors 0 and 1 must hand back
        // the activity's own objects.
        assertSame(activity.viewModelStore, ActivityLambda(activity, 0)())
        assertSame(activity.defaultViewModelProviderFactory, ActivityLambda(activity, 1)())
        assertTrue(ActivityLambda(activity, 3)() is SavedStateViewModelFactory)
        assertTrue(ActivityLambda(activity, 5)() is FullyDrawnReporter)
        // Selector 6 yields a dispatcher whose fallback runs only when no enabled callback takes
        // the press.
        val dispatcher = ActivityLambda(activity, 6)() as OnBackPressedDispatcher
        var handled = 0
        val callback = object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { handled++ } }
        dispatcher.addCallback(callback)
        // While the enabled callback is registered it consumes the press and the activity keeps
        // running.
        dispatcher.onBackPressed()
        assertEquals(1, handled)
        callback.remove()
        // With the callback removed the press falls through to the fallback, which finishes the
        // activity.
        dispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun signalReceiverForwardsBatteryAndSessionBroadcasts() {
        val seen = mutableListOf<Boolean>()
        val listener = object : ChargeListener {
            // Results are read only after the main looper is idled, which lets anything posted to
            // this handler run.
            override val handler = Handler(Looper.getMainLooper())
            override fun onBattery(onBattery: Boolean) { seen += onBattery }
        }
        // EXTRA_PLUGGED 0 means no power source, giving onBattery true; 1 is a plugged source,
        // giving false.
        for (plugged in listOf(0, 1)) {
            SignalReceiver(listener, 2).onReceive(activity, Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        }
        // An intent other than a battery change must add nothing, as the final list holds only the
        // two battery results.
        SignalReceiver(listener, 2).onReceive(activity, Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), seen)

        var broadcasts = 0
        // Selector 1 forwards even an empty intent with no action to onBroadcast, exactly once.
        SignalReceiver(object : BroadcastListener { override fun onBroadcast() { broadcasts++ } }, 1).onReceive(activity, Intent())
        assertEquals(1, broadcasts)

    }

    @Test fun scannerObserverFollowsTheLifecycleUnlessACodeWasFoundAndHandsOverBack() {
        var resumed = 0
        var paused = 0
        // Overriding resume and pause without calling super counts the observer's calls and keeps
        // the camera closed.
        val scanner = object : BarcodeView(activity) {
            override fun resume() { resumed++ }
            override fun pause() { paused++ }
        }
        val found = mutableStateOf(false)
        val observer = ScannerLifecycleObserver(mutableStateOf<BarcodeView?>(scanner), 0, found)
        observer.onStateChanged(activity, Lifecycle.Event.ON_RESUME)
        observer.onStateChanged(activity, Lifecycle.Event.ON_PAUSE)
        found.value = true
        // With found set to true the second resume is skipped, leaving one resume and one pause.
        observer.onStateChanged(activity, Lifecycle.Event.ON_RESUME)
        assertEquals(1 to 1, resumed to paused)

        val dispatcher = OnBackPressedDispatcher { }
        // Selector 1 reacts to ON_CREATE by binding the dispatcher to the activity's platform back
        // dispatcher, read here through the private invokedDispatcher field.
        ScannerLifecycleObserver(dispatcher, 1, activity).onStateChanged(activity, Lifecycle.Event.ON_CREATE)
        assertSame(activity.onBackInvokedDispatcher,
            OnBackPressedDispatcher::class.java.getDeclaredField("invokedDispatcher").apply { isAccessible = true }.get(dispatcher))
    }
}
