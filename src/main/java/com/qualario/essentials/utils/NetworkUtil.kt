/*
 * Reports the capabilities of a Wi-Fi network carrying traffic, looking past an active VPN.
 * underlyingWifi checks the active network first and, when it is a VPN whose transports don't rule
 * out Wi-Fi, scans all networks for plain Wi-Fi with internet; isWifiConnected only tests that
 * result for null.
 */
package com.qualario.essentials.utils

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

object NetworkUtil {
    /**
     * Wi-Fi is skipped when these are scanned, so only the other three can mark a VPN as running
     * over something else.
     */
    private val nonVpnTransports = intArrayOf(
        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_CELLULAR,
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_BLUETOOTH
    )

    fun underlyingWifi(manager: ConnectivityManager?): NetworkCapabilities? {
        if (manager == null) return null
        val activeNetwork = manager.activeNetwork ?: return null
        val activeCaps = manager.getNetworkCapabilities(activeNetwork) ?: return null

        // Without a VPN, the active network decides alone: its capabilities are returned only when
        // it is Wi-Fi.
        if (!activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return if (activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) activeCaps else null
        }

        // A VPN that declares a non-Wi-Fi transport without Wi-Fi runs over something else
        val hasNonVpnTransport = nonVpnTransports.any {
            it != NetworkCapabilities.TRANSPORT_WIFI && activeCaps.hasTransport(it)
        }

        return if (hasNonVpnTransport && !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return null
        } else {
            // Otherwise look for a plain Wi-Fi network underneath the VPN
            val networks = manager.allNetworks
            // Returns the first qualifying network in the list, which need not be the one the VPN
            // uses, or null if none qualify.
            networks
                .mapNotNull { manager.getNetworkCapabilities(it) }
                .firstOrNull { isPlainWifi(it) }
        }
    }

    fun isWifiConnected(manager: ConnectivityManager?): Boolean =
        underlyingWifi(manager) != null

    private fun isPlainWifi(capabilities: NetworkCapabilities): Boolean {
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
