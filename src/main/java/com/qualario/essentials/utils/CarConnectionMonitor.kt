/*
 * Keeps one process-wide flag for whether the car connection type is projection and passes each
 * change to registered callbacks. Listeners hear only later changes, so callers that need the
 * current state should read isProjecting.
 */
package com.qualario.essentials.utils

import android.content.Context
import androidx.car.app.connection.CarConnection
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-scoped singleton that tracks whether the device is actively
 * projecting into a car head unit at the type level.
 * Any component in the app can register a listener to be called
 * on connection state changes.
 */
object CarConnectionMonitor {

    /**
     * Written from the observer callback and read from any thread.
     */
    @Volatile
    var isProjecting: Boolean = false
        private set

    private var connection: CarConnection? = null
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    /**
     * Starts observing the car connection type.
     * Safe to call multiple times — only the first successful call installs the observer.
     */
    fun initialize(context: Context) {
        // connection is assigned only after observing succeeds, so a failed call leaves it null
        // and a later call tries again.
        if (connection != null) return
        try {
            val conn = CarConnection(context.applicationContext)
            val liveData = conn.type
            // LiveData requires observeForever to be called on the main thread and throws
            // otherwise, and the catch below absorbs that. The observer is never removed here.
            liveData.observeForever { type ->
                val connected = type == CarConnection.CONNECTION_TYPE_PROJECTION
                isProjecting = connected
                for (listener in listeners) {
                    listener(connected)
                }
            }
            connection = conn
        } catch (e: Exception) {
            // CarConnection is best-effort; if it fails, isProjecting stays false.
        }
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }
}
