/*
 * Stand-in for Play services' Nearby entry point (play-services-nearby is served by no registry
 * here): hands out the connections client of a context. See connection/NearbyAir.kt for how the
 * stand-in connects phones: every client in this process is a phone in the same room.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    /** A client of its own for each caller; the app keeps one per activity or service. */
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient(context)
}
