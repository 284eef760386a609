package app.account

import activity.ActivityHost
import activity.BackAction
import activity.BackDispatcher
import activity.DrawnReporter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import host.ActivityOwner
import app.navigation.ScannerLifecycleObserver
import threading.MainThreadRunnable

/** Lazy initializers for an activity, selected by [index]. */
class ActivityLambda(private val owner: ActivityHost, private val index: Int) : () -> Any? {
    /**
     * Any index above 5 falls through and builds the back dispatcher.
     */
    override fun invoke(): Any? = when (index) {
        0 -> owner.provideStore()
        1 -> owner.provideFactory()
        2 -> owner.provideExtras()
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
        5 -> DrawnReporter(owner.reportExecutor, ActivityLambda(owner as ActivityOwner, 4))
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
                    activity.lifecycleRegistry.addObserver(observer)
                }
            }
            dispatcher
        }
    }
}
