/*
 * Routes a broadcast to one of three handlers chosen by kind. The handler either refreshes the
 * activity's NFC state and view, notifies a listener, or reports whether the device is unplugged.
 */
package app.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import charging.ChargeListener
import com.melsavan.near.MainActivity
import session.BroadcastListener

/**
 * kind decides what target is cast to: 0 MainActivity, 1 BroadcastListener, any other ChargeListener.
 * A mismatched pair throws ClassCastException.
 */
class SignalReceiver(private val target: Any, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                activity.nfcState.value = activity.nfc.getNfcStatus()
                activity.update()
            }
            1 -> (target as BroadcastListener).onBroadcast()
            else -> {
                if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
                    // A missing plug extra reads as -1, so zero, negative and absent values are
                    // all passed on as true. The call runs on the listener's handler, not on the
                    // receiving thread.
                    val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                    (target as ChargeListener).handler.post(
                        Runnable { (target as ChargeListener).onBattery(plugged <= 0) },
                    )
                }
            }
        }
    }
}
