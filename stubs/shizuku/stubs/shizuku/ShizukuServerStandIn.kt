/*
 * Stands for Shizuku's server: the binder that the Shizuku app runs as the device's shell user
 * (uid 2000, API 13) and hands to apps, which the Shizuku client library (rikka.shizuku.Shizuku)
 * talks to. A test or the start runner gives it to the client the way the Shizuku app does:
 * `Shizuku.onBinderReceived(standIn, packageName)`. It answers the transactions the client sends:
 * attachApplication (replying with bindApplication), ping, version, uid, checkSelfPermission,
 * requestPermission (answered as the user chooses in [userAllows]) and newProcess. A process runs
 * nothing on this machine: its command is recorded in [commands] and played by DeviceShellStandIn
 * against the Robolectric device, and its output and exit code come from there. A binder call that
 * the client sends through Shizuku (ShizukuBinderWrapper: transaction 1) is handed to the target
 * service's binder as the server does and recorded in [binderCalls]; what answers it is that
 * binder (a Robolectric system service, which leaves hidden calls unanswered, or one a test puts
 * in). User services are played as the server plays them, in this process: addUserService creates
 * the service class that the bundle names (Shizuku's `shizuku:` keys, or the `porter:` keys of
 * Porter's server, which speaks the same interface), unless one runs under that name already, and
 * hands its binder to the connection; removeUserService with the remove flag drops it and tells
 * its connections it died (the destroy transaction is not sent: the service lives in this
 * process), without it only forgets that connection. System properties are not played.
 */
package stubs.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import androidx.core.os.BundleCompat
import eu.velrerio.porter.sdk.PorterUserServiceCodec
import eu.velrerio.porter.sdk.UserServiceArgs
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import java.util.concurrent.CopyOnWriteArrayList
import rikka.shizuku.ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT
import rikka.shizuku.ShizukuApiConstants.USER_SERVICE_ARG_REMOVE
import rikka.shizuku.ShizukuApiConstants.USER_SERVICE_ARG_TAG

class ShizukuServerStandIn(private val context: Context, granted: Boolean = true) : IShizukuService.Stub() {
    private val shell = DeviceShellStandIn(context.applicationContext)
    private val recorded = CopyOnWriteArrayList<String>()
    private val calls = CopyOnWriteArrayList<String>()

    /** A running user service and the connections bound to it. */
    private class UserService(val binder: IBinder) {
        val connections = mutableListOf<IShizukuServiceConnection>()
    }

    // The user services running, by "<package>:<tag, or else class>".
    private val userServices = HashMap<String, UserService>()

    @Volatile
    private var application: IShizukuApplication? = null

    /** Whether the user has allowed the app in Shizuku. */
    @Volatile
    var isPermissionGranted: Boolean = granted

    /** How the user answers Shizuku's permission dialog: allow, deny, or (null) not yet. */
    @Volatile
    var userAllows: Boolean? = null

    /** The devices tethered to the phone's hotspot, which `dumpsys tethering` lists (set by a test). */
    var tetheredClients: List<String>
        get() = shell.tetheredClients
        set(value) { shell.tetheredClients = value }

    /** The phone's own files (sysfs nodes such as LEDs) that `ls` lists and `echo >` writes (set by a test). */
    val deviceFiles: MutableMap<String, String> get() = shell.deviceFiles

    /** What the status bar is told to disable (`cmd statusbar send-disable-flag`), for a test to read. */
    val statusBarDisableFlags: Set<String> get() = shell.statusBarDisableFlags

    /** Every command the app ran through [newProcess], in order, as the shell got it. */
    val commands: List<String> get() = recorded.toList()

    /** Every binder call handed on, in order, as "<service's interface>#<transaction code>". */
    val binderCalls: List<String> get() = calls.toList()

    /**
     * Shizuku's transaction 1: the target binder, its code and flags, then the caller's parcel,
     * which goes to the target unchanged; refused when not granted.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != TRANSACT_REMOTE) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(SERVICE_DESCRIPTOR)
        if (!isPermissionGranted) throw SecurityException("Permission denial: the app is not allowed in Shizuku")
        val target = data.readStrongBinder()
        val targetCode = data.readInt()
        val targetFlags = data.readInt()
        val forwarded = Parcel.obtain()
        try {
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail())
            calls += "${target.interfaceDescriptor}#$targetCode"
            return target.transact(targetCode, forwarded, reply, targetFlags)
        } finally {
            forwarded.recycle()
        }
    }

    override fun getVersion(): Int = API_VERSION

    override fun getUid(): Int = SHELL_UID

    /** The shell user's own permissions are not modelled: it holds what it asks for. */
    override fun checkPermission(permission: String?): Int = PackageManager.PERMISSION_GRANTED

    /** Plays `sh -c <command>` (or the bare argument list) on the device; refused when not granted. */
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess {
        if (!isPermissionGranted) throw SecurityException("Permission denial: the app is not allowed in Shizuku")
        val args = cmd.orEmpty()
        val script = if (args.size == 3 && args[0] == "sh" && args[1] == "-c") args[2] else args.joinToString(" ")
        recorded += script
        return RemoteProcessStandIn(shell.run(script))
    }

    override fun getSELinuxContext(): String = "u:r:shell:s0"

    override fun getSystemProperty(name: String?, defaultValue: String?): String? = notPlayed()

    override fun setSystemProperty(name: String?, value: String?): Unit = notPlayed()

    /** Starts the user service that [args] names unless it runs, and hands its binder to [conn]. */
    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        val named = named(args)
        val service = synchronized(userServices) {
            userServices.getOrPut(key(named)) { UserService(create(named.componentName.className)) }
                .also { it.connections += conn }
        }
        conn.connected(service.binder)
        return 0
    }

    /** Stops the service that [args] names (remove flag set) or forgets [conn]'s bind to it. */
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle): Int {
        val remove = args.getBoolean(USER_SERVICE_ARG_REMOVE) || args.getBoolean("porter:user-service-remove")
        val key = key(named(args))
        val told = synchronized(userServices) {
            if (remove) return@synchronized userServices.remove(key)?.connections.orEmpty()
            userServices[key]?.connections?.removeAll { it.asBinder() == conn?.asBinder() }
            emptyList()
        }
        told.forEach { it.died() }
        return 0
    }

    /** The service a bundle names: its component and tag, in Porter's keys or Shizuku's. */
    private fun named(args: Bundle): UserServiceArgs = PorterUserServiceCodec.decodeUserService(args)
        ?: UserServiceArgs(
            requireNotNull(BundleCompat.getParcelable(args, USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)),
            args.getString(USER_SERVICE_ARG_TAG),
        )

    private fun key(named: UserServiceArgs): String =
        "${named.componentName.packageName}:${named.tag ?: named.componentName.className}"

    /** Creates a user service as Shizuku's starter does: with a Context when its class takes one. */
    private fun create(className: String): IBinder {
        val type = Class.forName(className)
        val withContext = type.constructors.find { it.parameterTypes.contentEquals(arrayOf(Context::class.java)) }
        return (withContext?.newInstance(context.applicationContext) ?: type.getConstructor().newInstance()) as IBinder
    }

    override fun requestPermission(requestCode: Int) {
        val allowed = userAllows ?: return
        isPermissionGranted = allowed
        application?.dispatchRequestPermissionResult(
            requestCode,
            Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", allowed) }
        )
    }

    override fun checkSelfPermission(): Boolean = isPermissionGranted

    override fun shouldShowRequestPermissionRationale(): Boolean = false

    /** The client's hello: the server replies with its uid, version and the app's permission. */
    override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
        this.application = application
        application?.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-uid", SHELL_UID)
            putInt("shizuku:attach-reply-version", API_VERSION)
            putInt("shizuku:attach-reply-patch-version", 0)
            putString("shizuku:attach-reply-secontext", getSELinuxContext())
            putBoolean("shizuku:attach-reply-permission-granted", isPermissionGranted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    override fun exit(): Unit = notPlayed()

    override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = notPlayed()

    override fun dispatchPackageChanged(intent: Intent?) {}

    override fun isHidden(uid: Int): Boolean = false

    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?): Unit =
        notPlayed()

    override fun getFlagsForUid(uid: Int, mask: Int): Int = 0

    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = notPlayed()

    private fun notPlayed(): Nothing = throw UnsupportedOperationException("not played by the Shizuku stand-in")

    private companion object {
        const val API_VERSION = 13
        const val SHELL_UID = 2000
        const val TRANSACT_REMOTE = 1
        const val SERVICE_DESCRIPTOR = "moe.shizuku.server.IShizukuService"
    }
}
