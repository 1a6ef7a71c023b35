/*
 * Keeps the most recent Wi-Fi network that lacks the internet capability in a volatile field that
 * any thread can read. watch registers a request for such networks with ConnectivityManager. Its
 * callback sets the field when one becomes available and clears it when that same network is lost.
 */
package expo.modules.directpreview

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Watches for the device's direct network: Wi-Fi without internet (the device's own hotspot has none),
 * which the default route would pass by. While it is up, [Active.network] holds it.
 */
object DirectNetwork {
  object Active {
    /**
     * Written from ConnectivityManager's callback thread and read from others, hence volatile.
     */
    @Volatile var network: Network? = null
  }

  fun watch(context: Context) {
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build()
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    connectivity.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) { Active.network = network }
      // If two such networks come up, the later one wins, and losing the earlier one leaves it in
      // place.
      override fun onLost(network: Network) { if (Active.network == network) Active.network = null }
    })
  }
}
