/*
 * Pairs the host with a provider app: binds the provider's service for the one call and asks it to
 * grant this host (IIslandProvider.grantHost, which the provider answers by recording the host's
 * signing identity), or to revoke it. The binding is released as soon as the call returns, and a
 * provider that doesn't connect within the timeout counts as a failed pairing.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.qualario.island.sdk.IIslandProvider
import com.qualario.island.sdk.IslandSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object ProviderPairing {

    private const val CONNECT_TIMEOUT_MS = 10_000L

    /** Asks [info]'s provider to grant this host; true when it did. */
    suspend fun grant(context: Context, info: ProviderInfo): Boolean =
        call(context, info) { it.grantHost() } ?: false

    /** Asks [info]'s provider to forget this host's grant. */
    suspend fun revoke(context: Context, info: ProviderInfo) {
        call(context, info) { it.revokeHost() }
    }

    /**
     * Binds the provider, runs [block] on its binder off the main thread and unbinds; null when
     * the binding fails, times out or the call throws.
     */
    private suspend fun <T> call(context: Context, info: ProviderInfo, block: (IIslandProvider) -> T): T? {
        val app = context.applicationContext
        var connection: ServiceConnection? = null
        try {
            val binder = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                suspendCancellableCoroutine<IBinder?> { cont ->
                    val conn = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                            if (cont.isActive) cont.resume(service)
                        }

                        override fun onServiceDisconnected(name: ComponentName?) {}

                        override fun onBindingDied(name: ComponentName?) {
                            if (cont.isActive) cont.resume(null)
                        }

                        override fun onNullBinding(name: ComponentName?) {
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                    connection = conn
                    val intent = Intent(IslandSchema.SERVICE_ACTION).setComponent(info.component)
                    val bound = try {
                        app.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                    } catch (_: SecurityException) {
                        false
                    }
                    if (!bound) cont.resume(null)
                }
            } ?: return null
            val provider = IIslandProvider.Stub.asInterface(binder) ?: return null
            return withContext(Dispatchers.IO) { runCatching { block(provider) }.getOrNull() }
        } finally {
            connection?.let { runCatching { app.unbindService(it) } }
        }
    }
}
