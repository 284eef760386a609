/*
 * Copies each connectivity callback into owner.onlineState as a single Boolean, so the latest
 * event from any network decides the value.
 */
package app.near

import app.network.NetworkMonitor
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** ConnectivityManager callback that drives [NetworkMonitor.onlineState]. */
internal class NetworkStateListener(private val owner: NetworkMonitor) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) { owner.onlineState.value = true }

    override fun onUnavailable() { owner.onlineState.value = false }

    override fun onLost(network: Network) { owner.onlineState.value = false }

    /**
     * A network that is up but lacks the INTERNET capability sets false here, replacing the true
     * set by onAvailable.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        owner.onlineState.value = hasInternet
    }
}
