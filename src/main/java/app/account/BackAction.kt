package app.account

import androidx.activity.ComponentActivity

/**
 * A back dispatcher's fallback: the activity's own back handling. The two failures a back press
 * can meet while fragments save or leave their state are swallowed.
 */
class BackAction(private val activity: ComponentActivity, private val kind: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        try {
            activity.onBackPressed()
        } catch (e: IllegalStateException) {
            if (e.message != "Can not perform this action after onSaveInstanceState") throw e
        } catch (e: NullPointerException) {
            if (e.message?.contains("FragmentHostCallback.getHandler()") != true) throw e
        }
    }
}
