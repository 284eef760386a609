package charging

import android.os.Handler

/** Told on [handler]'s thread whether the phone runs on battery, from battery-changed broadcasts. */
interface ChargeListener {
    val handler: Handler
    fun onBattery(onBattery: Boolean)
}
