/*
 * Maps an index to one value or action, computed against the owner on each invoke call. Indexes 0
 * to 3 read or build view-model plumbing, and 4 and 5 report the activity as fully drawn. Any
 * other index builds a back-press dispatcher.
 */
package app.account

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.FullyDrawnReporter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import app.navigation.ScannerLifecycleObserver
import app.ui.MainThreadRunnable

/** Lazy initializers for an activity, selected by [index]. */
class ActivityLambda(private val owner: ComponentActivity, private val index: Int) : () -> Any? {
    override fun invoke(): Any? = when (index) {
        0 -> owner.viewModelStore
        1 -> owner.defaultViewModelProviderFactory
        2 -> owner.defaultViewModelCreationExtras
        3 -> SavedStateViewModelFactory(
            owner.application,
            owner,
            if (owner.intent != null) owner.intent.extras else null,
        )
        4 -> {
            owner.reportFullyDrawn()
            Unit
        }
        // The reporter's callback builds a fresh instance with index 4, so each report ends in
        // owner.reportFullyDrawn.
        5 -> FullyDrawnReporter(ContextCompat.getMainExecutor(owner)) { ActivityLambda(owner, 4).invoke() }
        else -> {
            val dispatcher = OnBackPressedDispatcher(BackAction(owner, 1))
            // Only on API 33 and up does the dispatcher get extra wiring: a lifecycle observer on
            // the main thread, or work posted to the main looper from any other thread.
            if (Build.VERSION.SDK_INT >= 33) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Handler(Looper.getMainLooper()).post(MainThreadRunnable(owner, 2, dispatcher))
                } else {
                    val observer = ScannerLifecycleObserver(dispatcher, 1, owner)
                    owner.lifecycle.addObserver(observer)
                }
            }
            dispatcher
        }
    }
}
