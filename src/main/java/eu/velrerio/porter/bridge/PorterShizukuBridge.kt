/*
 * Follows Porter.connection in one coroutine and keeps a ShizukuServiceAdapter alive for the
 * latest PORTER-backed connection, exposed through current. A new emission cancels the previous
 * block, whose finally clears current and retires that adapter. A binder-received listener,
 * registered once, republishes current unless a pending own-reply count absorbs the callback.
 * Repeated start calls never overlap runs.
 */
package eu.velrerio.porter.bridge

import eu.velrerio.porter.sdk.Porter
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku

/**
 * Serves every [PorterConnection] that resolves to [PorterBackend.PORTER] through a [ShizukuServiceAdapter].
 */
object PorterShizukuBridge {
    @Volatile
    internal var current: ShizukuServiceAdapter? = null

    private var job: Job? = null

    @Volatile
    internal var listening = false
        private set

    /** Start serving islands. Idempotent. */
    @Synchronized
    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return

        if (!listening) {
            // Example: with ownReplies at 2, the callback reads 2, leaves 1 and is skipped; at 0
            // the count stays 0 and current is published.
            Shizuku.addBinderReceivedListener {
                // Skip binder callbacks answering our own replies.
                if (ShizukuServiceAdapter.ownReplies.getAndUpdate { maxOf(it - 1, 0) } > 0) return@addBinderReceivedListener
                current?.publish()
            }
            listening = true
        }

        // Wait for the previous run to finish before starting the new one.
        val previous = job
        job = scope.launch {
            previous?.join()
            Porter.connection.collectLatest { connection ->
                if (connection == null || connection.backend != PorterBackend.PORTER) return@collectLatest
                val adapter = ShizukuServiceAdapter(connection, scope)
                try {
                    current = adapter
                    adapter.publish()
                    awaitCancellation()
                } finally {
                    // The identity check leaves a reference set by another adapter in place.
                    if (current === adapter) current = null
                    adapter.retire()
                }
            }
        }
    }
}
