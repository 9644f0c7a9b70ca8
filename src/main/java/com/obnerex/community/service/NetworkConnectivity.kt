/*
 * Turns the system's default-network callbacks into a flow of log lines: each collector registers
 * its own callback, gets "Network available" or "Network lost" as the default network comes and
 * goes, and the callback is unregistered when collection stops.
 */
package com.obnerex.community.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.obnerex.community.ailtn.LogSource
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/** Reports the device's default network coming and going. */
internal class NetworkConnectivity(context: Context) : LogSource {
    /**
     * The !! throws at construction if the service isn't available.
     */
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

    override val logEvents = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend("Network available") }
            override fun onLost(network: Network) { trySend("Network lost") }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
