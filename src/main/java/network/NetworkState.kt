package network

import android.content.Context
import android.net.ConnectivityManager

object NetworkState {
    /**
     * True when the active network is connected.
     */
    fun isConnected(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
