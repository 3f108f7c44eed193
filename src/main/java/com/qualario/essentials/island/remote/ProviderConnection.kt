/*
 * Binds to an external island provider service, checks its schema version and host authorization,
 * then attaches a host callback and serves the provider's published content to the island UI.
 * Payloads pushed through the host binder are decoded, sanitized and parked in a conflating flow,
 * and a mapper coroutine started by connect turns the newest one into items and brief cards at
 * most once per update gap. A lost or dead binding clears all per-item state, and a dead binding
 * or failed bind reconnects with doubling backoff. The UI feeds layout measurements, scope
 * bindings and actions back through the RemoteItemHandler overrides, while provider requests are
 * rate-limited and forwarded as PluginRequest values. Calling disconnect stops the mapper, retries
 * and binding and resets pending, so a later connect starts fresh.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandPriorityEntries
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.island.sdk.DecodedPayload
import com.qualario.island.sdk.HostInfo
import com.qualario.island.sdk.IIslandHost
import com.qualario.island.sdk.IIslandProvider
import com.qualario.island.sdk.IslandAction
import com.qualario.island.sdk.IslandCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlin.math.roundToInt

/**
 * The request callback receives island commands, onItemsChanged fires after every apply and every
 * clear, and onUnauthorized fires after the binding has been released and the state cleared.
 */
class ProviderConnection(
    private val context: Context,
    private val settings: SettingsRepository,
    private val info: ProviderInfo,
    private val scope: CoroutineScope,
    private val request: (PluginRequest) -> Unit,
    private val onItemsChanged: () -> Unit,
    private val onUnauthorized: () -> Unit,
) : RemoteItemHandler {

    /**
     * Outcome of the handshake in onServiceConnected; only READY stores the binder in provider.
     */
    private enum class Status { READY, UNAUTHORIZED, INCOMPATIBLE }

    /**
     * Mapped items of the last applied payload; clear resets this to an empty list.
     */
    private val _items = MutableStateFlow<List<IslandItem>>(emptyList())
    val items: StateFlow<List<IslandItem>> = _items

    val packageName: String
        get() = info.packageName

    // Decoded payloads hop through a conflating flow so a provider pushing faster than the
    // compositor settles coalesces to the newest payload before anything is rebuilt.
    private val pending = MutableStateFlow<DecodedPayload?>(null)

    /**
     * Collector job launched by connect and cancelled by disconnect.
     */
    private var mapper: Job? = null
    /**
     * Set only on a READY handshake and nulled by clear, so calls made through provider?. before
     * the handshake do nothing.
     */
    private var provider: IIslandProvider? = null
    /**
     * True from a successful bindService until unbind runs; connect, unbind and the retry job all
     * check it to avoid double binding or unbinding.
     */
    private var bound = false
    private var retry: Job? = null
    /**
     * Waits 2s, then 4s, 8s, 16s, 32s, then stays at the 60s cap; a READY handshake resets it.
     */
    private var retryDelayMs = INITIAL_RETRY_MS

    // Per-package cadence state: popups (peek/expand) requested inside the gap are swallowed.
    private var lastPopupAt = -MIN_EXPAND_GAP_MS
    /**
     * Heights in px that items report through "resize", keyed by raw key; a snapshot map so
     * composables reading it recompose.
     */
    private val heights = mutableStateMapOf<String, Int>()
    /**
     * Latest bitmap per raw key pushed by the provider's snapshot callback.
     */
    private val snapshots = mutableStateMapOf<String, ImageBitmap>()
    /**
     * Expanded scopes bound by the UI, so keep_alive and text_input requests reach the card
     * currently on screen.
     */
    private val scopes = HashMap<String, IslandExpandedScope>()
    // Live session handle per raw key, created lazily and reused.
    private val sessions = HashMap<String, RemoteSurfaceSession>()

    // Last host layout measured from compose coordinates, converted to the SDK's px wire
    // form. Null until onLayout first runs; hostInfo() then reports zero geometry.
    private var layout: LayoutSnapshot? = null

    private val connection = object : ServiceConnection {
        // The handshake's binder calls run on IO, and the result is acted on back in the
        // connection scope.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val iface = IIslandProvider.Stub.asInterface(service)
            scope.launch {
                val status = withContext(Dispatchers.IO) {
                    try {
                        when {
                            // The schema is checked first, so an unsupported provider is never
                            // asked about authorization.
                            iface.schemaVersion > 1 -> Status.INCOMPATIBLE
                            !iface.isHostAuthorized -> Status.UNAUTHORIZED
                            else -> Status.READY
                        }
                    } catch (_: Exception) {
                        // A failing handshake is treated as incompatible.
                        Status.INCOMPATIBLE
                    }
                }
                when (status) {
                    Status.UNAUTHORIZED -> {
                        // The retry is cancelled and the binding released so an unauthorized
                        // provider is not reconnected.
                        retry?.cancel()
                        unbind()
                        clear()
                        onUnauthorized()
                    }

                    // provider stays null and no retry is scheduled, so sessions and actions have
                    // no binder to call.
                    Status.INCOMPATIBLE -> {
                        // Stay bound but render nothing.
                    }

                    Status.READY -> {
                        provider = iface
                        // A successful handshake restarts the backoff from its initial delay.
                        retryDelayMs = INITIAL_RETRY_MS
                        try {
                            // Hands the provider the host callback plus the current geometry; a
                            // failing attach is ignored and the provider still counts as
                            // connected.
                            iface.attach(host, hostInfo().toBundle())
                        } catch (_: Exception) {
                        }
                        // Sessions handed out earlier re-attach to the new binder.
                        for (session in sessions.values) session.onProviderReady()
                    }
                }
            }
        }

        // bound stays true and no retry is scheduled; the still-held binding lets the system
        // reconnect the service.
        override fun onServiceDisconnected(name: ComponentName) {
            // Connection dropped: blank the panel until the rebinding onServiceConnected
            // repaints it.
            clear()
        }

        // The binding is unusable, so it is released and rebuilt through the backoff retry.
        override fun onBindingDied(name: ComponentName) {
            clear()
            unbind()
            scheduleRetry()
        }

        override fun onNullBinding(name: ComponentName) {
            // The provider yields no binder; don't retry.
            clear()
            unbind()
        }
    }

    // Binder callbacks from the provider; published payloads land on `pending`.
    private val host = object : IIslandHost.Stub() {
        // Runs on a binder thread; MutableStateFlow accepts writes from any thread, and a newer
        // payload overwrites one not yet applied.
        override fun publish(schema: Int, json: String, assets: Bundle?) {
            // Decode failures are dropped silently: a bad push must never blank or poison
            // the last good tree.
            val decoded = IslandCodec.decode(schema, json, assets) ?: return
            pending.value = PayloadValidator.sanitize(decoded)
        }

        // Stored under the raw key as the provider sends it, the same key reportedHeightPx and
        // snapshot(rawKey) use.
        override fun snapshot(itemKey: String, bitmap: Bitmap) {
            snapshots[itemKey] = bitmap.asImageBitmap()
        }

        override fun request(itemKey: String, type: String, args: Bundle) {
            // Handled on the connection scope rather than the binder thread.
            scope.launch { handleRequest(itemKey, type, args) }
        }
    }

    /**
     * Derived from the package, so all items of one provider share a priority group.
     */
    override val priorityGroup: String = IslandPriorityEntries.providerId(info.packageName)

    fun connect() {
        // Already bound means already connected; otherwise the mapper starts before binding so the
        // first payload is collected.
        if (bound) return
        mapper?.cancel()
        // Mapping loop: decoded -> pending.filterNotNull (coalesces) -> apply -> delay, repeat.
        mapper = scope.launch {
            // filterNotNull skips the null written by clear and disconnect. While apply and the
            // 150ms delay run, StateFlow keeps only the latest value, so three publishes in that
            // window apply just the third.
            pending.filterNotNull().collect {
                apply(it)
                delay(MIN_UPDATE_GAP_MS)
            }
        }
        bind()
    }

    fun disconnect() {
        // The retry is cancelled first so a pending backoff cannot rebind after unbind; detach
        // runs while provider is still set, because clear nulls it.
        retry?.cancel()
        mapper?.cancel()
        try {
            provider?.detach()
        } catch (_: Exception) {
        }
        unbind()
        clear()
        // connect() may be called again for the same provider, and a retained pending
        // from the previous run would replay a stale snapshot into the fresh mapper.
        pending.value = null
    }

    fun refreshHostInfo() {
        try {
            // Does nothing before a READY handshake, since provider is null then.
            provider?.onHostInfoChanged(hostInfo().toBundle())
        } catch (_: Exception) {
        }
    }

    private fun bind() {
        // Targets the provider's exact component, with the provider action set on the intent.
        val intent = Intent("com.qualario.island.PROVIDER").setComponent(info.component)
        // A false return and a SecurityException both leave bound false and schedule a retry.
        bound = try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (_: SecurityException) {
            false
        }
        if (!bound) scheduleRetry()
    }

    private fun unbind() {
        // The bound guard stops unbindService from running twice when several paths call unbind.
        if (!bound) return
        bound = false
        try {
            context.unbindService(connection)
        } catch (_: IllegalArgumentException) {
        }
    }

    private fun scheduleRetry() {
        retry?.cancel()
        // Only one retry is pending at a time; it waits the current delay and doubles it for the
        // next attempt.
        retry = scope.launch {
            delay(retryDelayMs)
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
            // Skipped if another path already bound during the wait.
            if (!bound) bind()
        }
    }

    /**
     * Resets everything learned from the provider and notifies listeners, even when nothing was
     * shown.
     */
    private fun clear() {
        provider = null
        // Live sessions lose their provider until the next onServiceConnected.
        for (session in sessions.values) session.onProviderLost()
        scopes.clear()
        heights.clear()
        snapshots.clear()
        pending.value = null
        _items.value = emptyList()
        RemoteBriefCards.set(info.packageName, emptyList())
        onItemsChanged()
    }

    private fun apply(decoded: DecodedPayload) {
        // The set of keys in this payload lets the mapper and invoke tell local item keys from
        // global targets.
        val sibling = decoded.payload.items.map { it.key }.toSet()
        // Items the mapper returns null for are dropped.
        _items.value = decoded.payload.items.mapNotNull {
            RemoteItemMapper.map(it, decoded.assets, sibling, this)
        }
        // Brief cards for this package are replaced as a whole on every payload.
        RemoteBriefCards.set(
            info.packageName,
            decoded.payload.briefCards.map {
                RemoteBriefCard(info.packageName, it, decoded.assets, this)
            },
        )
        onItemsChanged()
    }

    /**
     * Uses the last measured layout when present; otherwise display density, a white accent and
     * zero geometry.
     */
    private fun hostInfo(): HostInfo {
        val displayMetrics = context.resources.displayMetrics
        val measured = layout
        return HostInfo(
            hostPackage = context.packageName,
            accent = (measured?.accent ?: Color.White).toArgb(),
            density = measured?.density ?: displayMetrics.density,
            fontScale = context.resources.configuration.fontScale,
            expandedWidthPx = measured?.expandedWidthPx ?: 0,
            expandedPaddingPx = measured?.paddingPx ?: 0,
            cameraClearancePx = measured?.cameraClearancePx ?: 0,
            outsetPx = measured?.outsetPx ?: 0,
            compactHeightPx = measured?.compactHeightPx ?: 0,
            cameraSlotWidthPx = measured?.cameraSlotWidthPx ?: 0,
            cornerPx = measured?.cornerPx ?: 0,
            // Sampled each time host info is built.
            powerSave = DeviceUtils.isPowerSaveMode(context),
        )
    }

    // Surface sessions are only served on API 30+; one per raw key, reused.
    override fun surfaceSession(rawKey: String): RemoteSurfaceSession? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) null
        else {
            // getOrPut returns the same session for a key on every call, and the { provider }
            // lambda reads the current binder lazily.
            sessions.getOrPut(rawKey) {
                RemoteSurfaceSession({ provider }, rawKey, {
                    // Opening the app also collapses this item and the brief, as the open_app
                    // request does.
                    openApp()
                    request(PluginRequest.Collapse(namespaced(rawKey)))
                    request(PluginRequest.Collapse("brief"))
                })
            }
        }

    /**
     * Converts dp to px by density and rounding; expandedWidth 360dp at density 2.75 gives 990px.
     * Camera clearance sums outset, top padding and compact height before scaling, e.g.
     * 8+4+36=48dp gives 132px.
     */
    override fun onLayout(spec: IslandLayoutSpec, density: Float, accent: Color) {
        val measured = LayoutSnapshot(
            accent = accent,
            density = density,
            expandedWidthPx = (spec.expandedWidth.value * density).roundToInt(),
            paddingPx = (spec.expandedPadding.value * density).roundToInt(),
            cameraClearancePx = (
                (
                    spec.expandedOutset.value +
                        spec.expandedTopPadding.value +
                        spec.compactHeight.value
                    ) * density
                ).roundToInt(),
            outsetPx = (spec.expandedOutset.value * density).roundToInt(),
            compactHeightPx = (spec.compactHeight.value * density).roundToInt(),
            cameraSlotWidthPx = (spec.cameraSlotWidth.value * density).roundToInt(),
            cornerPx = (spec.expandedCorner.value * density).roundToInt(),
        )
        // Data class equality skips the binder call when geometry, accent and density are all
        // unchanged.
        if (measured == layout) return
        layout = measured
        // Push the new geometry to the provider only when it changed.
        refreshHostInfo()
    }

    /**
     * 0 until the provider has sent a resize for this key.
     */
    override fun reportedHeightPx(rawKey: String): Int = heights[rawKey] ?: 0

    override fun snapshot(rawKey: String): ImageBitmap? = snapshots[rawKey]

    /**
     * Passing null removes the binding, so later keep_alive and text_input requests for that key
     * are dropped.
     */
    override fun bindScope(rawKey: String, scope: IslandExpandedScope?) {
        if (scope == null) scopes.remove(rawKey) else scopes[rawKey] = scope
    }

    /**
     * Peek and expand share one timestamp but use separate gaps, and a rejected call does not move
     * it: peek at 0s passes, expand at 20s fails, and a peek at 12s passes and restarts the 30s
     * expand wait.
     */
    private fun allowPopup(minGapMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastPopupAt < minGapMs) return false
        lastPopupAt = now
        return true
    }

    /**
     * Prefixing the package keeps keys from different providers distinct; "brief" is sent without
     * a prefix.
     */
    override fun namespaced(rawKey: String): String = "${info.packageName}:$rawKey"

    private fun handleRequest(rawKey: String, type: String, args: Bundle) {
        // Any request from the plugin marks the item's session as handled.
        sessions[rawKey]?.markHandled()
        val namespaced = namespaced(rawKey)
        when (type) {
            "peek" -> if (allowPopup(MIN_PEEK_GAP_MS)) {
                // A missing or non-positive duration_ms falls back to the peek setting, and any
                // value is capped at 8000; 20000 becomes 8000.
                val duration = args.getLong("duration_ms")
                    .takeIf { it > 0 }
                    ?: settings.islandPeekDurationMs
                request(PluginRequest.Peek(namespaced, duration.coerceAtMost(MAX_PEEK_MS), args.getBoolean("sticky")))
            }

            "expand" -> if (allowPopup(MIN_EXPAND_GAP_MS)) {
                request(PluginRequest.Expand(namespaced, args.getBoolean("sticky")))
            }

            "dismiss", "collapse" -> {
                request(PluginRequest.Collapse(namespaced))
            }

            "resize" -> {
                // The card reports its own measured height.
                heights[rawKey] = args.getInt("height_px")
            }

            "keep_alive" -> {
                // Dropped when no scope is bound for the key.
                scopes[rawKey]?.keepAlive()
            }

            "text_input" -> {
                scopes[rawKey]?.setTextInput(args.getBoolean("active"))
            }

            "open_app" -> {
                openApp()
                // Opening the app closes this item and the brief.
                request(PluginRequest.Collapse(namespaced))
                request(PluginRequest.Collapse("brief"))
            }
        }
    }

    private fun openApp() {
        // Nothing happens when the package has no launch intent.
        val launch = context.packageManager.getLaunchIntentForPackage(info.packageName) ?: return
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context is not necessarily an Activity.
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }

    // Typed action routing. Unknown types and missing targets return false.
    override fun invoke(
        action: IslandAction,
        itemKey: String,
        siblings: Set<String>,
    ): Boolean = when (action.type) {
        "callback" -> {
            // A callback without a target returns false; otherwise it reports true unless the
            // binder call throws.
            val id = action.target ?: return false
            try {
                provider?.onAction(itemKey, id)
                true
            } catch (_: Exception) {
                false
            }
        }

        "open_app" -> {
            openApp()
            true
        }

        "collapse" -> {
            request(PluginRequest.Collapse(namespaced(itemKey)))
            true
        }

        "expand_item" -> {
            val target = action.target ?: return false
            // A target that names a sibling item is namespaced, and any other target is used as
            // given: with siblings {"a","b"}, "b" becomes "pkg:b" and "brief" stays "brief".
            val namespaced = if (target in siblings) namespaced(target) else target
            // Expanding the brief is refused while the brief setting is off.
            if (namespaced == "brief" && !settings.isIslandBriefEnabled) {
                return false
            }
            request(PluginRequest.Expand(namespaced))
            true
        }

        else -> false
    }

    /**
     * A data class so that onLayout can compare a new measurement with the last one by value.
     */
    private data class LayoutSnapshot(
        val accent: Color,
        val density: Float,
        val expandedWidthPx: Int,
        val paddingPx: Int,
        val cameraClearancePx: Int,
        val outsetPx: Int,
        val compactHeightPx: Int,
        val cameraSlotWidthPx: Int,
        val cornerPx: Int,
    )

    private companion object {
        // Popup-surface rate limits enforced in the resident process.
        private const val MIN_PEEK_GAP_MS = 10_000L
        /**
         * Also the starting offset of lastPopupAt, so the first peek or expand always passes.
         */
        private const val MIN_EXPAND_GAP_MS = 30_000L
        private const val MAX_PEEK_MS = 8000L

        // Minimum gap between applied payloads.
        private const val MIN_UPDATE_GAP_MS = 150L

        // Reconnect backoff for dropped bindings and failed bind calls.
        private const val INITIAL_RETRY_MS = 2_000L
        /**
         * Upper bound for the doubling retry delay.
         */
        private const val MAX_RETRY_MS = 60_000L
    }
}
