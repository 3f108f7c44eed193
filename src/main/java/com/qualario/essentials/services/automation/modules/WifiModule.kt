/*
 * Fires WifiConnected and WifiDisconnected: while started it follows the Wi-Fi networks through a
 * network callback and runs the actions of every TRIGGER automation whose trigger names the
 * network's SSID, or no SSID (any network). Networks already connected when the module starts fire
 * nothing until they go. The SSID is known only while the app may read it (location permission);
 * otherwise only the any-network triggers match.
 */
package com.qualario.essentials.services.automation.modules

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class WifiModule : AutomationModule {
    override val id: String = ID

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null

    @Volatile
    private var automations: List<Automation> = emptyList()

    /** SSID of each Wi-Fi network seen connected ("" while unknown). */
    private val ssids = ConcurrentHashMap<Network, String>()

    /** Networks that were up before the module started. */
    private val preexisting = ConcurrentHashMap.newKeySet<Network>()

    private val callback: ConnectivityManager.NetworkCallback =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WifiCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
        } else {
            WifiCallback()
        }

    private inner class WifiCallback : ConnectivityManager.NetworkCallback {
        constructor() : super()
        constructor(flags: Int) : super(flags)

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val ssid = ssidOf(capabilities)
            val previous = ssids.put(network, ssid)
            if (previous == null && network !in preexisting) fire(connected = true, ssid = ssid)
        }

        override fun onLost(network: Network) {
            preexisting.remove(network)
            val ssid = ssids.remove(network) ?: return
            fire(connected = false, ssid = ssid)
        }
    }

    override fun start(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        appContext = context.applicationContext
        @Suppress("DEPRECATION")
        connectivity.allNetworks
            .filter { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            .forEach { preexisting.add(it) }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        connectivity.registerNetworkCallback(request, callback)
    }

    override fun stop(context: Context) {
        context.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(callback)
        scope.coroutineContext.cancelChildren()
        ssids.clear()
        preexisting.clear()
        appContext = null
    }

    override fun updateAutomations(automations: List<Automation>) {
        this.automations = automations
    }

    private fun fire(connected: Boolean, ssid: String) {
        val context = appContext ?: return
        scope.launch {
            automations
                .filter { it.type == Automation.Type.TRIGGER && matches(it.trigger, connected, ssid) }
                .forEach { CombinedActionExecutor.executeAll(context, it.actionList) }
        }
    }

    private fun matches(trigger: Trigger?, connected: Boolean, ssid: String): Boolean = when (trigger) {
        is Trigger.WifiConnected -> connected && (trigger.ssid.isBlank() || trigger.ssid == ssid)
        is Trigger.WifiDisconnected -> !connected && (trigger.ssid.isBlank() || trigger.ssid == ssid)
        else -> false
    }

    private fun ssidOf(capabilities: NetworkCapabilities): String {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (capabilities.transportInfo as? WifiInfo)?.ssid
        } else {
            @Suppress("DEPRECATION")
            appContext?.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
        }
        return raw.orEmpty().removeSurrounding("\"").takeUnless { it == UNKNOWN_SSID } ?: ""
    }

    companion object {
        const val ID = "wifi_module"

        /** What the system reports in place of the SSID when the app may not read it. */
        private const val UNKNOWN_SSID = "<unknown ssid>"
    }
}
