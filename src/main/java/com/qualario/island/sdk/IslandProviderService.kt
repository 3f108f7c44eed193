/*
 * Runs a bound Android service that hands island host apps an IIslandProvider binder and routes
 * their calls to overridable hooks. Most incoming calls first require that the calling uid owns a
 * package from IslandSchema.ALLOWED_HOSTS that HostGrantStore has authorized, and they return
 * silently otherwise. A host first calls grantHost, which records its package with a fingerprint
 * from IslandIdentity. It then calls attach, which stores an IslandHostHandle and the parsed
 * HostInfo and passes both to onHostAttached. Detach, revokeHost and onUnbind all clear host and
 * hostInfo before calling onHostDetached.
 */
package com.qualario.island.sdk

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.view.MotionEvent
import android.view.SurfaceControlViewHost

/**
 * Subclass this to provide island content from another app.
 *
 * Publish through [host] while a host is attached, and execute the actions the user
 * triggers in the island, using [onAction].
 */
abstract class IslandProviderService : Service() {

    /**
     * Set only by attach and cleared by detach, revokeHost or onUnbind; null means no host is
     * attached.
     */
    @Volatile
    protected var host: IslandHostHandle? = null
        private set
    /**
     * Parsed from the attach bundle, replaced on each onHostInfoChanged call, and cleared together
     * with host.
     */
    @Volatile
    protected var hostInfo: HostInfo? = null
        private set

    /** Called when the host info changes. */
    protected open fun onHostInfoChanged(info: HostInfo) {}

    /** Called when an action bound to [itemKey] is invoked in the island. */
    protected open fun onAction(itemKey: String, actionId: String) {}

    /**
     * Called when the island needs a provider-hosted view for [itemKey].
     * Build the view from [request] and call [deliver] with its
     * `SurfaceControlViewHost.SurfacePackage`; call it with null to decline.
     */
    protected open fun onRequestSurface(
        itemKey: String,
        request: SurfaceRequest,
        deliver: (SurfaceControlViewHost.SurfacePackage?) -> Unit,
    ) = deliver(null)

    /** The hosted surface's item changed size. */
    protected open fun onResizeSurface(itemKey: String, widthPx: Int, heightPx: Int) {}

    /** The hosted surface for [itemKey] is released; tear the surface view down. */
    protected open fun onReleaseSurface(itemKey: String) {}

    /** A touch event for the hosted surface; the default just recycles it. */
    protected open fun onSurfaceTouch(itemKey: String, event: MotionEvent) = event.recycle()

    /**
     * Every binding client receives the same binder object; access is checked inside each call,
     * not at bind time.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    /** The host unbound; treat it as detached. */
    override fun onUnbind(intent: Intent?): Boolean {
        // Both fields are cleared before the hook, so onHostDetached sees no host.
        host = null
        hostInfo = null
        onHostDetached()
        // Returning false means onRebind will not be called for later binds.
        return false
    }

    /** The island host attached. Keep the handle and publish the current state through it. */
    protected open fun onHostAttached(host: IslandHostHandle, info: HostInfo) {}

    /** The host detached, so stop publishing. */
    protected open fun onHostDetached() {}

    /**
     * Called when an allow-listed host asks to be granted. Return true to grant it.
     */
    protected open fun onHostGrantRequested(hostPackage: String): Boolean = true

    /** The allow-listed host package of the calling uid, if any. */
    private fun callerHost(): String? =
        packageManager.getPackagesForUid(Binder.getCallingUid())
            ?.firstOrNull { it in IslandSchema.ALLOWED_HOSTS }

    /**
     * Reads Binder.getCallingUid, so it is only meaningful while an incoming binder call is
     * running. It passes when any package sharing that uid is both allow-listed and granted. A uid
     * with no packages fails. For example, packages [x, h] where h is allow-listed but not granted
     * return false.
     */
    private fun isCallerAllowed(): Boolean {
        val packages = packageManager.getPackagesForUid(Binder.getCallingUid()) ?: return false
        val store = HostGrantStore(this)
        return packages.any { it in IslandSchema.ALLOWED_HOSTS && store.isAuthorized(it) }
    }

    /**
     * For calls from another process, these methods run on binder threads, so the hooks they reach
     * may run off the main thread.
     */
    private val binder = object : IIslandProvider.Stub() {

        // Reports 1, the same value IslandPayload.schema defaults to.
        override fun getSchemaVersion(): Int = 1

        override fun isHostAuthorized(): Boolean = isCallerAllowed()

        // Needs only an allow-listed caller, not a prior grant, so this is how a host first
        // becomes authorized. It returns false if onHostGrantRequested declines or no fingerprint
        // can be computed for the package.
        override fun grantHost(): Boolean {
            val pkg = callerHost() ?: return false
            if (!onHostGrantRequested(pkg)) return false
            val fingerprint = IslandIdentity.fingerprint(this@IslandProviderService, pkg)
                ?: return false
            HostGrantStore(this@IslandProviderService).grant(pkg, fingerprint)
            return true
        }

        // Removes the caller's grant and drops the current host. It does nothing when the caller
        // owns no allow-listed package.
        override fun revokeHost() {
            val pkg = callerHost() ?: return
            HostGrantStore(this@IslandProviderService).revoke(pkg)
            this@IslandProviderService.host = null
            this@IslandProviderService.hostInfo = null
            onHostDetached()
        }

        // Unauthorized callers are ignored without an error, so a host must succeed at grantHost
        // before attach. A repeated attach replaces the previous handle without calling
        // onHostDetached.
        override fun attach(host: IIslandHost, hostInfo: Bundle) {
            if (!isCallerAllowed()) return
            val parsedInfo = HostInfo.fromBundle(hostInfo)
            val handle = IslandHostHandle(host)
            this@IslandProviderService.host = handle
            this@IslandProviderService.hostInfo = parsedInfo
            onHostAttached(handle, parsedInfo)
        }

        override fun detach() {
            if (!isCallerAllowed()) return
            this@IslandProviderService.host = null
            this@IslandProviderService.hostInfo = null
            onHostDetached()
        }

        // The stored field is updated before the hook runs, so inside the hook the field and the
        // argument agree.
        override fun onHostInfoChanged(hostInfo: Bundle) {
            if (!isCallerAllowed()) return
            val parsed = HostInfo.fromBundle(hostInfo)
            this@IslandProviderService.hostInfo = parsed
            this@IslandProviderService.onHostInfoChanged(parsed)
        }

        override fun onAction(itemKey: String, actionId: String) {
            if (!isCallerAllowed()) return
            this@IslandProviderService.onAction(itemKey, actionId)
        }

        // A request that SurfaceRequest cannot parse is answered at once with an empty Bundle that
        // has no "package" entry.
        override fun requestSurface(itemKey: String, request: Bundle, callback: ISurfaceCallback) {
            if (!isCallerAllowed()) return
            val parsed = SurfaceRequest.fromBundle(request) ?: return callback.onSurface(Bundle())
            // The host callback fires whenever and on whatever thread deliver is called. A
            // declined surface still sends a Bundle, with a null "package" entry.
            onRequestSurface(itemKey, parsed) { surface ->
                callback.onSurface(Bundle().apply { putParcelable("package", surface) })
            }
        }

        override fun resizeSurface(itemKey: String, widthPx: Int, heightPx: Int) {
            if (!isCallerAllowed()) return
            onResizeSurface(itemKey, widthPx, heightPx)
        }

        override fun releaseSurface(itemKey: String) {
            if (!isCallerAllowed()) return
            onReleaseSurface(itemKey)
        }

        // Events from rejected callers are recycled here because the hook, which otherwise
        // recycles them, is never reached.
        override fun onSurfaceTouch(itemKey: String, event: MotionEvent) {
            if (!isCallerAllowed()) {
                event.recycle()
                return
            }
            this@IslandProviderService.onSurfaceTouch(itemKey, event)
        }
    }
}
