/*
 * One lifecycle observer serves two jobs, picked by kind, and the untyped fields must hold the
 * types each branch casts to or the casts throw. For kind 0, target is a MutableState holding a
 * BarcodeView or null and owner a MutableState holding a Boolean. The scanner pauses on every
 * ON_PAUSE and resumes on ON_RESUME only while that Boolean is false. Any other kind treats target
 * as an OnBackPressedDispatcher and owner as a ComponentActivity, and links them once ON_CREATE
 * arrives.
 */
package app.navigation

import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.journeyapps.barcodescanner.BarcodeView

class ScannerLifecycleObserver(
    val target: Any?,
    val kind: Int,
    val owner: Any?,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            // Follows the host lifecycle with the barcode scanner view.
            0 -> {
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // While owner's Boolean is true, a host resume leaves the scanner paused.
                        val found = owner as MutableState<*>
                        if (!(found.value as Boolean)) {
                            val scannerRef = target as MutableState<*>
                            val scanner = scannerRef.value as BarcodeView?
                            if (scanner != null) {
                                scanner.resume()
                            }
                        }
                    }
                    // Pausing ignores the Boolean, and a null scanner is simply skipped.
                    Lifecycle.Event.ON_PAUSE -> {
                        val scannerRef = target as MutableState<*>
                        val scanner = scannerRef.value as BarcodeView?
                        if (scanner != null) {
                            scanner.pause()
                        }
                    }
                    else -> {}
                }
            }
            // Hands the activity's back-invoked dispatcher over once it is created.
            else -> {
                val holder = target as OnBackPressedDispatcher
                val host = owner as ComponentActivity
                // Every other event is ignored, so the link is made only at creation.
                if (event == Lifecycle.Event.ON_CREATE) {
                    val dispatcher: OnBackInvokedDispatcher = host.onBackInvokedDispatcher
                    holder.setOnBackInvokedDispatcher(dispatcher)
                }
            }
        }
    }
}
