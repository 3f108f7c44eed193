/*
 * One bound user service, shared by every user of its key: the server calls connected and died on
 * it (it is the IShizukuServiceConnection handed to addUserService), and it passes both on to its
 * listeners. It keeps the last binder, so a listener added later gets it at once. State is guarded
 * by the registry's lock. A connection still cached for its key cancels, on its first binder, the
 * pending deliveries of the connections it replaced; a cancelled one delivers nothing more. Death
 * clears the binder and the listeners and evicts the connection, so the next bind starts afresh.
 */
package eu.velrerio.porter.sdk

import android.os.IBinder
import moe.shizuku.server.IShizukuServiceConnection

/** The user service of [args], as bound through [connections]. */
internal class PorterServiceConnection(
    private val connections: PorterServiceConnections,
    val args: UserServiceArgs,
) : IShizukuServiceConnection.Stub() {

    private val listeners = mutableListOf<UserServiceListener>()
    private var service: IBinder? = null
    private var cancelled = false

    /**
     * Adds [listener] and hands it the binder if one has come; false for null or a listener
     * already added.
     */
    fun addListener(listener: UserServiceListener?): Boolean = synchronized(connections.lock) {
        if (listener == null || listener in listeners) return@synchronized false
        listeners += listener
        service?.let(listener::connected)
        true
    }

    fun removeListener(listener: UserServiceListener) {
        synchronized(connections.lock) { listeners.remove(listener) }
    }

    fun hasListeners(): Boolean = synchronized(connections.lock) { listeners.isNotEmpty() }

    /** Drops any binder that still arrives: a newer connection under the same key has one. */
    fun cancelPendingDelivery() {
        synchronized(connections.lock) { cancelled = true }
    }

    override fun connected(service: IBinder) {
        val targets = synchronized(connections.lock) {
            if (cancelled) return@synchronized emptyList()
            this.service = service
            if (connections.isWanted(this)) connections.cancelPending(args)
            listeners.toList()
        }
        targets.forEach { it.connected(service) }
        connections.deliveryDone(this)
    }

    override fun died() {
        val targets = synchronized(connections.lock) {
            service = null
            listeners.toList().also { listeners.clear() }
        }
        connections.remove(this)
        targets.forEach { it.died() }
    }
}
