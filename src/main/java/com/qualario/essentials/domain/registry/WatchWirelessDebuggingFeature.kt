/*
 * Reflects a watch-side ADB-over-Wi-Fi switch. isEnabled reads a flag from the "essentials_prefs"
 * SharedPreferences, and onToggle stores the new state there and sends a message to each connected
 * node through the Wearable Data Layer.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.google.android.gms.wearable.Wearable
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class WatchWirelessDebuggingFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int, keywords: List<String>) : Feature(
    id = "Watch Wireless Debugging",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    searchKeywords = keywords,
    showPhone = true,
    showWatch = true,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean {
        // isEnabled receives no Context, so it reaches the prefs through EssentialsApp.context.
        val context = EssentialsApp.context
        val prefs = context.getSharedPreferences("essentials_prefs", 0)
        return prefs.getBoolean("watch_adb_wifi_enabled", false)
    }

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        context.getSharedPreferences("essentials_prefs", 0).edit().putBoolean("watch_adb_wifi_enabled", enabled).apply()
        val messageClient = Wearable.getMessageClient(context)
        val nodeClient = Wearable.getNodeClient(context)
        // Ask every connected watch to toggle ADB over Wi-Fi
        nodeClient.connectedNodes.addOnSuccessListener { nodes ->
            for (node in nodes) {
                // The payload is empty, so each watch is told to toggle rather than given a target
                // state. If connectedNodes fails, no listener runs and nothing is sent or reported.
                messageClient.sendMessage(node.id, "/toggle_watch_adb_wifi", ByteArray(0))
            }
        }
    }
}
