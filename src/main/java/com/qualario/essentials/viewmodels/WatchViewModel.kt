/*
 * The phone's side of the paired watch for the watch screens. On creation it asks the Wearable data
 * layer for the connected watches and stores the first one's name under "watch_node_name" in
 * "essentials_prefs", which the eSIM installer's device check reads. openWatchfacePlayStoreOnWatch
 * asks every connected watch to open the watch face's store listing: a message at
 * /open_play_store carrying the market link of this app's package, which the watch app opens.
 * Without a connected watch nothing is sent.
 */
package com.qualario.essentials.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.google.android.gms.wearable.Wearable

class WatchViewModel(application: Application) : AndroidViewModel(application) {

    init {
        Wearable.getNodeClient(application).connectedNodes.addOnSuccessListener { nodes ->
            nodes.firstOrNull()?.let { node ->
                application.getSharedPreferences("essentials_prefs", 0).edit()
                    .putString("watch_node_name", node.displayName).apply()
            }
        }
    }

    fun openWatchfacePlayStoreOnWatch(context: Context) {
        val link = "market://details?id=${context.packageName}".toByteArray()
        val messageClient = Wearable.getMessageClient(context)
        Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
            for (node in nodes) {
                messageClient.sendMessage(node.id, PATH_OPEN_PLAY_STORE, link)
            }
        }
    }

    private companion object {
        const val PATH_OPEN_PLAY_STORE = "/open_play_store"
    }
}
