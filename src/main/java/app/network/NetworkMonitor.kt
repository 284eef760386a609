package app.network

import android.net.ConnectivityManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Connectivity state the view model holds: online flag, its read-only view and the registered callback. */
class NetworkMonitor {
    var connectivity: ConnectivityManager? = null
    lateinit var onlineState: MutableStateFlow<Boolean>
    lateinit var isConnected: StateFlow<Boolean>
    lateinit var callback: ConnectivityManager.NetworkCallback
}
