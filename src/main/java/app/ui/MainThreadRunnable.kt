package app.ui

import androidx.activity.ComponentActivity
import app.navigation.ScannerLifecycleObserver
import app.nfc.NfcEvent
import com.melsavan.near.MainActivity

/**
 * Work posted to the main thread: kind 1 hands an NFC event to a waiting tap test, else to the view model; kind 2 hooks a
 * back dispatcher to the activity's back-invoked dispatcher once the activity is created.
 */
class MainThreadRunnable(private val target: Any, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val activity = target as MainActivity
                if (!activity.completeFetch(arg as NfcEvent)) activity.viewModel.onMeldaVelResult(arg)
            }
            else -> (target as ComponentActivity).lifecycle.addObserver(ScannerLifecycleObserver(arg, 1, target))
        }
    }
}
