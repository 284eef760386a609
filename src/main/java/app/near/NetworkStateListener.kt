package app.near

import wallet.WalletController
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** ConnectivityManager callback that drives [WalletController.reachable]. */
internal class NetworkStateListener(private val owner: WalletController) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) { owner.reachable.value = true }

    override fun onUnavailable() { owner.reachable.value = false }

    override fun onLost(network: Network) { owner.reachable.value = false }

    /**
     * Follows every capability report, so a network that drops internet access marks the wallet
     * unreachable even while still connected.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        owner.reachable.value = hasInternet
    }
}
