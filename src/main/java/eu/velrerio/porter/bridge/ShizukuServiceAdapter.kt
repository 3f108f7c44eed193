/*
 * Stands in for Shizuku's server inside this process, serving it from a PORTER-backed
 * PorterConnection. publish hands it to Shizuku's client as the server binder. The client then
 * attaches; the adapter replies with server version 13 and permission granted, and counts the
 * reply in ownReplies, because the reply makes the client call its binder-received listeners.
 * Each user service that a client binds (addUserService, shizuku: bundle) is served by collecting
 * the Porter connection's serviceBinder: each binder goes to the client's connection, and the
 * flow's end (the service or Porter died) is passed on as died. removeUserService stops that
 * collection, which unbinds. retire stops them all, tells the clients their services died and
 * takes the adapter back from Shizuku's client. Shizuku's other calls (processes, system
 * properties, permission requests) have no counterpart in Porter's connection and throw
 * UnsupportedOperationException.
 */
package eu.velrerio.porter.bridge

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.ShizukuUserServiceCodec
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION
import rikka.shizuku.ShizukuApiConstants.SERVER_PATCH_VERSION
import rikka.shizuku.ShizukuApiConstants.SERVER_VERSION

/** Shizuku's server interface, served by [connection]; user services run in [scope]. */
class ShizukuServiceAdapter(
    private val connection: PorterConnection,
    private val scope: CoroutineScope,
) : IShizukuService.Stub() {

    companion object {
        /** Attach replies whose binder-received callback has not come yet. */
        val ownReplies = AtomicInteger()
    }

    // One forwarding job per client connection (Shizuku's client keeps one per tag).
    private val forwarded = HashMap<IBinder, Job>()

    /** Makes this adapter Shizuku's server for this process; nothing if it is already. */
    fun publish() {
        // The package name goes to attachApplication, which serves this process only and
        // ignores it.
        Shizuku.onBinderReceived(this, null)
    }

    /** Ends every forwarded user service and, if still published, withdraws the adapter. */
    fun retire() {
        val jobs = synchronized(forwarded) { forwarded.toMap().also { forwarded.clear() } }
        jobs.forEach { (client, job) ->
            if (!job.isActive) return@forEach
            job.cancel()
            runCatching { IShizukuServiceConnection.Stub.asInterface(client).died() }
        }
        if (Shizuku.getBinder() === this) Shizuku.onBinderReceived(null, null)
    }

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        ownReplies.incrementAndGet()
        application.bindApplication(
            Bundle().apply {
                putInt(BIND_APPLICATION_SERVER_VERSION, SERVER_VERSION)
                putInt(BIND_APPLICATION_SERVER_PATCH_VERSION, SERVER_PATCH_VERSION)
                putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, true)
            },
        )
    }

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val args = requireNotNull(ShizukuUserServiceCodec.decodeUserService(options)) {
            "Not a Shizuku user-service bundle"
        }
        val job = scope.launch {
            try {
                connection.serviceBinder(args).collect { conn.connected(it) }
            } catch (_: RemoteException) {
                // The client or Porter is gone; leaving the flow has unbound the service.
            }
            runCatching { conn.died() }
        }
        synchronized(forwarded) { forwarded.put(conn.asBinder(), job) }?.cancel()
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        synchronized(forwarded) { forwarded.remove(conn.asBinder()) }?.cancel()
        return 0
    }

    override fun getVersion(): Int = SERVER_VERSION

    override fun checkSelfPermission(): Boolean = true

    override fun shouldShowRequestPermissionRationale(): Boolean = false

    override fun getUid(): Int = unserved()

    override fun checkPermission(permission: String?): Int = unserved()

    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
        unserved()

    override fun getSELinuxContext(): String = unserved()

    override fun getSystemProperty(name: String?, defaultValue: String?): String = unserved()

    override fun setSystemProperty(name: String?, value: String?): Unit = unserved()

    override fun requestPermission(requestCode: Int): Unit = unserved()

    override fun exit(): Unit = unserved()

    override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = unserved()

    override fun dispatchPackageChanged(intent: Intent?): Unit = unserved()

    override fun isHidden(uid: Int): Boolean = unserved()

    override fun dispatchPermissionConfirmationResult(uid: Int, pid: Int, code: Int, data: Bundle?): Unit = unserved()

    override fun getFlagsForUid(uid: Int, mask: Int): Int = unserved()

    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = unserved()

    private fun unserved(): Nothing =
        throw UnsupportedOperationException("Porter serves Shizuku's user services only")
}
