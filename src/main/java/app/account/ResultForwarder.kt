package app.account

import app.nfc.NfcEvent
import app.ui.MainThreadRunnable
import com.melsavan.near.MainActivity

// kind 0: forward an NFC event to the activity's UI thread; otherwise select a destination on the view model
internal class ResultForwarder(private val target: Any, private val kind: Int) : (Any?) -> Unit {
    /**
     * Any kind other than 0 selects a destination; a value or target of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val event = value as NfcEvent
                val activity = target as MainActivity
                activity.runOnUiThread(MainThreadRunnable(activity, 1, event))
            }
            else -> {
                val destination = value as Destination
                (target as MainViewModel).selectScreen(destination)
            }
        }
    }
}
