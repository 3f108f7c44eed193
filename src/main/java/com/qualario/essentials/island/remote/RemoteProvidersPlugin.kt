/*
 * Gathers the items of every installed island provider that the trust store reports as enabled and
 * verified, and publishes them as one list. A receiver for package install, replace and remove
 * broadcasts re-runs refresh, which compares discovered providers with the connections map and
 * connects or disconnects to match. Each connection calls back into publishAll when its items
 * change, and into onProviderUnauthorized when it is rejected. Publishing leaves out hidden
 * packages, and also lock-hidden ones while the keyguard is locked. onStop unregisters the
 * receiver and disconnects everything. Launcher-only packages are left out too unless the launcher
 * is the app in front, which the accessibility service reports.
 */
package com.qualario.essentials.island.remote

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Aggregates items from all installed island providers. Every discovered provider that is enabled
 * and verified gets a connection; the items of all connections are published together, except for
 * providers hidden from the island (or hidden while the device is locked).
 */
class RemoteProvidersPlugin : BaseIslandPlugin() {
    override val id = "remote_providers"
    override val settingKeys =
        setOf(
            "island_providers",
            "island_providers_hidden",
            "island_providers_hide_locked",
            "island_providers_launcher_only",
        )

    /**
     * Live connections keyed by package name; refresh is the only place that adds entries, while
     * refresh and onProviderUnauthorized remove them.
     */
    private val connections = HashMap<String, ProviderConnection>()
    private var receiver: BroadcastReceiver? = null
    private var foreground: Job? = null

    override fun onStart() {
        val packageReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    c: Context?,
                    i: Intent?,
                ) {
                    refresh()
                }
            }
        receiver = packageReceiver
        ContextCompat.registerReceiver(
            context,
            packageReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Launcher-only items follow the app in front.
        foreground = ctx?.scope?.launch { ScreenOffAccessibilityService.foregroundApp.collect { publishAll() } }
    }

    override fun onStop() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
        foreground?.cancel()
        connections.values.forEach { it.disconnect() }
        connections.clear()
    }

    override fun refresh() {
        // Without a ctx nothing is discovered or published; its scope and request are handed to
        // each new connection.
        val c = ctx ?: return
        val trust = ProviderTrustStore(settings)
        val found =
            ProviderDiscovery.query(context)
                .filter { trust.isEnabled(it.packageName) && trust.isVerified(context, it.packageName) }
                .associateBy { it.packageName }

        // Copying the keys into a list first lets entries be removed while looping; a provider
        // that is gone, disabled or no longer verified is disconnected here.
        connections.keys.filter { it !in found }.forEach { connections.remove(it)?.disconnect() }
        // A package that is already connected keeps its existing connection, so only newly found
        // providers are connected.
        found.forEach { (pkg, info) ->
            if (pkg !in connections) {
                val conn =
                    ProviderConnection(
                        context = context,
                        settings = settings,
                        info = info,
                        scope = c.scope,
                        request = c.request,
                        onItemsChanged = { publishAll() },
                        onUnauthorized = { onProviderUnauthorized(pkg) },
                    )
                connections[pkg] = conn
                conn.connect()
            }
        }
        // Publishes even when nothing was added, so removed providers' items vanish at once.
        publishAll()
    }

    override fun onScreenStateChanged() {
        // Refresh each provider's host info, then re-publish with the current lock state.
        connections.values.forEach { it.refreshHostInfo() }
        publishAll()
    }

    private fun isDeviceLocked(): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return km?.isKeyguardLocked == true
    }

    /** The default home app's package, or null when none resolves. */
    private fun launcherPackage(): String? =
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName

    private fun onProviderUnauthorized(packageName: String) {
        // Disables the package in the trust store, then drops its connection and republishes
        // without its items.
        ProviderTrustStore(settings).disable(packageName)
        connections.remove(packageName)?.disconnect()
        publishAll()
    }

    private fun publishAll() {
        if (ctx == null) return
        val trust = ProviderTrustStore(settings)
        // For example, with hidden {a} and hide-when-locked {b}, a locked device excludes a and b,
        // while an unlocked one excludes only a.
        val onLauncher = ScreenOffAccessibilityService.foregroundApp.value.let { it != null && it == launcherPackage() }
        val hiddenPkgs = trust.hiddenFromIsland() + (if (isDeviceLocked()) trust.hideWhenLocked() else emptySet()) +
            (if (onLauncher) emptySet() else trust.launcherOnly())
        // Reads each remaining connection's current items.value and flattens them into one
        // published list.
        publish(connections.filterKeys { it !in hiddenPkgs }.values.flatMap { it.items.value })
    }
}
