/*
 * A live connection to a privileged server, reached through Shizuku's server interface, which both
 * backends answer. serviceBinder binds a user service for as long as its flow is collected: users
 * of one key share one PorterServiceConnection, and only the first bind of a key asks the server
 * (addUserService, with a bundle in the backend's key form); later users get the binder the
 * connection already holds. A bind with other args under a cached key retires that connection,
 * which still delivers to its own users until the new one has a binder. When the last user
 * leaves, the connection is evicted and the server told (removeUserService; a daemon service keeps
 * running). The server's death closes the registry, which ends every flow.
 */
package eu.velrerio.porter.sdk

import android.os.IBinder
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import moe.shizuku.server.IShizukuService

/** A connection to [server], whose kind is [backend]. */
class PorterConnection(val backend: PorterBackend, private val server: IShizukuService) {

    private val connections = PorterServiceConnections()

    init {
        server.asBinder()?.linkToDeath({ connections.close() }, 0)
    }

    /**
     * Binds the user service of [args] while collected; emits its binder each time the server
     * delivers one, and completes when the service dies or the connection closes.
     */
    fun serviceBinder(args: UserServiceArgs): Flow<IBinder> = callbackFlow {
        val listener = object : UserServiceListener {
            override fun connected(service: IBinder) {
                trySend(service)
            }

            override fun died() {
                channel.close()
            }
        }
        val (fresh, registration) = synchronized(connections.lock) {
            val cached = connections.peek(args)
            if (cached != null && cached.args != args) connections.retire(cached)
            (cached?.args != args) to connections.register(args, listener)
        }
        val connection = registration?.connection
        if (connection == null) {
            // Closed: the server is gone.
            channel.close()
            return@callbackFlow
        }
        try {
            if (fresh) server.addUserService(connection, request(args))
            awaitClose()
        } finally {
            unbind(connection, listener)
        }
    }

    private fun unbind(connection: PorterServiceConnection, listener: UserServiceListener) {
        synchronized(connections.lock) {
            connection.removeListener(listener)
            if (connection.hasListeners()) return
            connections.remove(connection)
        }
        val args = connection.args
        // The server may be gone already; then there is nothing left to tell it.
        runCatching { server.removeUserService(connection, removal(args, remove = !args.daemon)) }
    }

    private fun request(args: UserServiceArgs) = when (backend) {
        PorterBackend.PORTER -> PorterUserServiceCodec.encodeUserService(args, noCreate = false)
        PorterBackend.SHIZUKU -> ShizukuUserServiceCodec.encodeUserService(args, noCreate = false)
    }

    private fun removal(args: UserServiceArgs, remove: Boolean) = when (backend) {
        PorterBackend.PORTER -> PorterUserServiceCodec.encodeUserServiceRemoval(args, remove)
        PorterBackend.SHIZUKU -> ShizukuUserServiceCodec.encodeUserServiceRemoval(args, remove)
    }
}
