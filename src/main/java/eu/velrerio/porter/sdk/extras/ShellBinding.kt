/*
 * Caches one binding to the shell user service per instance, so concurrent callers share one bind
 * request. service() starts the bind under a lock on first use and suspends until a binder
 * arrives; a bind that ends without one fails its callers and drops the cache. forget() drops the
 * cache so the next call binds again.
 */
package eu.velrerio.porter.sdk.extras

import android.os.IBinder
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.UserServiceArgs
import eu.velrerio.porter.sdk.extras.internal.IPorterShellService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

@ExperimentalShellApi
class ShellBinding(private val args: UserServiceArgs) {

    private var bound: CompletableDeferred<IBinder>? = null
    private var boundService: IBinder? = null

    suspend fun service(connection: PorterConnection): IPorterShellService {
        // The lock ensures only the first caller creates the deferred and launches bind. Later
        // callers await that same deferred.
        val result = synchronized(this@ShellBinding) {
            bound ?: CompletableDeferred<IBinder>().also { created ->
                bound = created
                bind(connection, created)
            }
        }

        return IPorterShellService.Stub.asInterface(result.await())
    }

    fun forget(service: IPorterShellService) {
        synchronized(this@ShellBinding) {
            // Binders are compared, so a handle from an earlier binding leaves the current cache
            // untouched.
            if (boundService == service.asBinder()) {
                bound = null
                boundService = null
            }
        }
    }

    private fun bind(connection: PorterConnection, result: CompletableDeferred<IBinder>) {
        ShellCalls.scope.launch(ShellCalls.blocking) {
            // Collection continues after the first binder. Later emissions change nothing because
            // complete() returns false once the deferred is done.
            connection.serviceBinder(args).onCompletion { cause ->
                // A bind that ends without a binder fails its callers and is not kept.
                val failure = cause ?: IllegalStateException("Bind ended without a binder")
                synchronized(this@ShellBinding) {
                    if (result.completeExceptionally(failure) && bound == result) bound = null
                }
            }.collect {
                // Only remember the binder if this deferred is still the current binding
                synchronized(this@ShellBinding) {
                    if (result.complete(it) && bound == result) boundService = it
                }
            }
        }
    }
}
