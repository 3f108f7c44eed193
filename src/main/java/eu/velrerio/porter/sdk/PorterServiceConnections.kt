/*
 * Keeps one shared connection per string key, which is the tag or else the component class name,
 * in a map guarded by one monitor, plus per-key lists of evicted connections whose delivery is
 * still outstanding. register reuses or creates the connection for a key. retire moves it from the
 * cache into pending until deliveryDone or cancelPending clears it. After close, register returns
 * null and isWanted reports false.
 */
package eu.velrerio.porter.sdk

/**
 * Synchronized tag-registry for Porter connections.
 */
internal class PorterServiceConnections {

    /**
     * Pairs the connection with the Boolean returned by addListener for the given listener.
     */
    class Registration(
        val connection: PorterServiceConnection,
        val inserted: Boolean,
    )

    /**
     * Public, so outside code can synchronize on the same monitor that guards cache, pending and
     * closed.
     */
    val lock = Any()
    private val cache = HashMap<String, PorterServiceConnection>()
    // Evicted connections still awaiting delivery completion, per key.
    private val pending = HashMap<String, MutableList<PorterServiceConnection>>()
    private var closed = false

    /**
     * Returns the cached connection keyed by tag (or component fallback) with the listener added,
     * or null if this manager is closed.
     */
    fun register(
        args: UserServiceArgs,
        listener: UserServiceListener?,
    ): Registration? = synchronized(lock) {
        if (closed) return@synchronized null
        // Creating inside the lock means concurrent registers with the same key always share one
        // instance.
        val connection = cache.getOrPut(key(args)) { PorterServiceConnection(this, args) }
        Registration(connection, connection.addListener(listener))
    }

    fun isClosed(): Boolean = synchronized(lock) { closed }

    /** Returns the currently cached connection for [args]. */
    fun peek(args: UserServiceArgs): PorterServiceConnection? = synchronized(lock) {
        cache[key(args)]
    }

    /** True while this manager is open and [connection] is cached and holds listeners. */
    fun isWanted(connection: PorterServiceConnection): Boolean = synchronized(lock) {
        // The identity check makes a connection that was evicted, or replaced under its key,
        // report false.
        !closed && cache[key(connection.args)] === connection && connection.hasListeners()
    }

    /**
     * Tag "a" gives key "a"; with a null tag, every args of the same component class share one
     * key.
     */
    private fun key(args: UserServiceArgs): String = args.tag ?: args.componentName.className

    /** Evicts [connection] from the cache. */
    fun remove(connection: PorterServiceConnection) {
        synchronized(lock) { evict(connection) }
    }

    /** Evicts [connection] from the cache and tracks it as pending under each evicted key. */
    fun retire(connection: PorterServiceConnection) = synchronized(lock) {
        // A connection that is no longer cached adds nothing, because evict returns no keys for
        // it.
        evict(connection).forEach { key -> pending.getOrPut(key) { mutableListOf() }.add(connection) }
    }

    /** Drops [connection] from every pending list, removing lists that become empty. */
    fun deliveryDone(connection: PorterServiceConnection) = synchronized(lock) {
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            entry.value.remove(connection)
            // Dropping empty lists keeps cancelPending from finding leftover entries.
            if (entry.value.isEmpty()) iterator.remove()
        }
    }

    /**
     * Cancels the pending delivery of every evicted connection tracked under [args]'s key.
     */
    fun cancelPending(args: UserServiceArgs) {
        synchronized(lock) {
            pending.remove(key(args))?.forEach { it.cancelPendingDelivery() }
        }
    }

    /** Sets closed, notifies a snapshot of cached connections via `died()` and returns it. */
    fun close(): List<PorterServiceConnection> {
        // died() runs after the lock is released; the cache itself is not cleared.
        val snapshot = synchronized(lock) {
            closed = true
            cache.values.toList()
        }
        snapshot.forEach { it.died() }
        return snapshot
    }

    private fun evict(connection: PorterServiceConnection): List<String> {
        // Scans every entry by identity and returns every key that pointed at the connection.
        val stale = cache.filterValues { it === connection }.keys.toList()
        stale.forEach { cache.remove(it) }
        return stale
    }
}
