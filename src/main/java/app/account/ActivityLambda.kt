package app.account

import androidx.activity.ComponentActivity as ActivityHost
import androidx.core.content.ContextCompat
import androidx.activity.OnBackPressedDispatcher as BackDispatcher
import androidx.activity.FullyDrawnReporter as DrawnReporter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.activity.ComponentActivity as ActivityOwner
import app.navigation.ScannerLifecycleObserver
import app.ui.MainThreadRunnable

/** Lazy initializers for an activity, selected by [index]. */
class ActivityLambda(private val owner: ActivityHost, private val index: Int) : () -> Any? {
    /**
     * Any index above 5 falls through and builds the back dispatcher.
     */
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
            // Returns Unit so the result fits the () -> Any? shape.
            Unit
        }
        // Wraps index 4, so the reporter's callback calls reportFullyDrawn.
        5 -> DrawnReporter(ContextCompat.getMainExecutor(owner)) { ActivityLambda(owner as ActivityOwner, 4).invoke() }
        else -> {
            val activity = owner as ActivityOwner
            val dispatcher = BackDispatcher(BackAction(activity, 1))
            // Below API 33 nothing is registered, but the dispatcher is still returned. Off the
            // main thread, the setup is posted to the main looper.
            if (Build.VERSION.SDK_INT >= 33) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Handler(Looper.getMainLooper()).post(MainThreadRunnable(activity, 2, dispatcher))
                } else {
                    val observer = ScannerLifecycleObserver(dispatcher, 1, activity)
                    activity.lifecycle.addObserver(observer)
                }
            }
            dispatcher
        }
    }
}
