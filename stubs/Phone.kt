/*
 * Stand-in for the phone's hardware and system services around the app under Robolectric: a
 * network with internet access. prepare() runs before MainActivity starts.
 */
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Phone {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun prepare() {
        // One process has one Application; Robolectric makes one per test, so the view-model
        // factory's cached Application of an earlier test is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        setOnline(true)
    }

    /** Whether the active network reports internet access, as ConnectivityManager tells the app. */
    fun setOnline(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
