/*
 * Runs the island: starts each plugin with its context, collects the items they publish, and
 * keeps the one IslandUiState that the root composable draws. The compact row is laid out by
 * CompactLayoutEngine from the items' cells; a plugin's peek shows its item as a line for the
 * asked time, an expand opens its card; items that ask while another one is on show wait in a
 * queue that the side bubble shows, and a tap advances to them. The user's gestures reach it as
 * IslandActions: tap expands (or runs the item's own tap), a sideways swipe dismisses, a pull or
 * an outside touch collapses. While the settings screen previews a stage ("island_preview_stage"
 * other than "auto") the island holds that stage, showing the focused item, else the first item
 * that has it, else a sample; its own stage comes back on "auto". Everything runs on the main
 * thread.
 */
package com.qualario.essentials.island.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.CompactPlacement
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandPlugin
import com.qualario.essentials.island.model.IslandPluginContext
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.model.SideBubble
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.brief.BriefPlugin
import com.qualario.essentials.island.plugins.caffeinate.CaffeinatePlugin
import com.qualario.essentials.island.plugins.calendar.CalendarPlugin
import com.qualario.essentials.island.plugins.call.CallPlugin
import com.qualario.essentials.island.plugins.devices.DevicesPlugin
import com.qualario.essentials.island.plugins.flashlight.FlashlightPlugin
import com.qualario.essentials.island.plugins.hotspot.HotspotPlugin
import com.qualario.essentials.island.plugins.progress.ProgressPlugin
import com.qualario.essentials.island.plugins.signal.SignalPlugin
import com.qualario.essentials.island.plugins.timers.TimersPlugin
import com.qualario.essentials.island.plugins.travel.TravelPlugin
import com.qualario.essentials.island.plugins.launchPackage
import com.qualario.essentials.island.plugins.navigation.NavigationPlugin
import com.qualario.essentials.island.plugins.network.NetworkPlugin
import com.qualario.essentials.island.plugins.notifications.NotificationsPlugin
import com.qualario.essentials.island.plugins.timebattery.TimeBatteryPlugin
import com.qualario.essentials.island.remote.RemoteProvidersPlugin
import com.qualario.essentials.island.state.CameraAnchor
import com.qualario.essentials.island.state.Cancellable
import com.qualario.essentials.island.state.CompactEntry
import com.qualario.essentials.island.state.CompactLayoutEngine
import com.qualario.essentials.island.state.DelayScheduler
import com.qualario.essentials.island.state.IslandUiState
import com.qualario.essentials.island.state.PulseShadow
import com.qualario.essentials.island.ui.IslandActions
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.utils.ShellUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class IslandCoordinator(
    private val service: Context,
    /** The island's plugins, in the order they are told of focus changes. */
    val plugins: List<IslandPlugin> = listOf(
        TimeBatteryPlugin(), HotspotPlugin(), NavigationPlugin(), BriefPlugin(),
        // island items
        NotificationsPlugin(), CallPlugin(), CalendarPlugin(), ProgressPlugin(), CaffeinatePlugin(),
        FlashlightPlugin(), NetworkPlugin(), SignalPlugin(), TravelPlugin(), DevicesPlugin(),
        TimersPlugin(),
        // island content from other apps
        RemoteProvidersPlugin()
    ),
    private val scheduler: DelayScheduler = HandlerDelayScheduler(Handler(Looper.getMainLooper()))
) : IslandActions {
    private val settings = SettingsRepository(service)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var scope: CoroutineScope? = null

    private val _state = MutableStateFlow(IslandUiState())
    val state: StateFlow<IslandUiState> = _state

    /** The camera's side and the measurements the layout follows; set by the window. */
    var anchor: CameraAnchor = CameraAnchor.Center
    var spec: IslandLayoutSpec = IslandLayoutSpec()

    /** Called when a card's text field takes or gives back the keyboard. */
    var onTextInput: (Boolean) -> Unit = {}

    private val itemsByPlugin = LinkedHashMap<String, List<IslandItem>>()
    private val dismissed = HashSet<String>()
    /** Items that asked to show while another one was on show, oldest first. */
    private val pending = ArrayList<PluginRequest>()
    private var stageTimer: Cancellable? = null
    private var timedMs = 0L

    private val pluginContext = object : IslandPluginContext {
        override val service: Context get() = this@IslandCoordinator.service
        override val scope: CoroutineScope get() = checkNotNull(this@IslandCoordinator.scope)
        override val mainHandler: Handler get() = this@IslandCoordinator.mainHandler
        override val request: (PluginRequest) -> Unit = { handle(it) }
        override fun focusedKey(): String? = _state.value.focusedKey
        override fun currentStage(): IslandStage = _state.value.stage
    }

    /**
     * The status bar's icons follow the hide-icons settings as soon as they change; the pulse
     * shadow and the settings screen's preview redraw the island.
     */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "island_hide_icons_enabled" || key == "island_hide_icons") syncStatusBar()
        if (key?.startsWith("island_pulse_shadow_") == true || key?.startsWith("island_preview_") == true) update()
    }

    /** The stage and focus the island chose itself, which a preview only covers. */
    private var ownStage = IslandStage.Hidden
    private var ownFocus: String? = null

    /** Starts every plugin and follows their items until [stop]. */
    fun start() {
        if (scope != null) return
        settings.prefs.registerOnSharedPreferenceChangeListener(settingsListener)
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s
        plugins.forEach { plugin ->
            plugin.start(pluginContext)
            s.launch { collectPluginItems(plugin) }
        }
        s.launch { FocusedKeyFlow(_state).distinctUntilChanged().collect(FocusChangeCollector(this@IslandCoordinator)) }
        s.launch { IslandStatusFlow(_state, this@IslandCoordinator).distinctUntilChanged().collect(StatusBarSyncCollector(this@IslandCoordinator)) }
        service.registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        })
    }

    /** Tells the plugins that the screen turned on or off or the device was unlocked. */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            plugins.filterIsInstance<BaseIslandPlugin>().forEach { it.onScreenStateChanged() }
        }
    }

    fun stop() {
        if (scope != null) runCatching { service.unregisterReceiver(screenReceiver) }
        stageTimer?.cancel()
        settings.prefs.unregisterOnSharedPreferenceChangeListener(settingsListener)
        plugins.forEach { it.stop() }
        scope?.cancel()
        scope = null
        itemsByPlugin.clear()
        pending.clear()
        ownStage = IslandStage.Hidden
        ownFocus = null
        _state.value = IslandUiState()
    }

    /** Replaces [pluginId]'s items and lays the island out again. */
    fun publishItems(pluginId: String, items: List<IslandItem>) {
        itemsByPlugin[pluginId] = items
        // A dismissed item comes back once its plugin has let it go.
        val keys = itemsByPlugin.values.flatten().map { it.key }.toSet()
        dismissed.retainAll(keys)
        pending.removeAll { it.key !in keys }
        update()
    }

    /** Items that count beside the camera: the compact items on show. */
    fun complicationCount(state: IslandUiState): Int = state.arrangement.visibleItems.size

    /**
     * Hides the status bar's icons that the island stands for, through the privileged shell,
     * while the island shows compact items; shows them again otherwise.
     */
    fun syncStatusBar() {
        val groups = if (settings.getBoolean("island_hide_icons_enabled", false) &&
            complicationCount(_state.value) > 0) settings.getIslandHideIcons() else emptySet()
        if (groups == hiddenIconGroups) return
        if (!ShellUtils.isAvailable(service) || !ShellUtils.hasPermission(service)) return
        hiddenIconGroups = groups
        val slots = groups.flatMap { ICON_SLOTS[it].orEmpty() }
        ShellUtils.runCommand(
            service,
            if (slots.isEmpty()) "settings delete secure icon_blacklist"
            else "settings put secure icon_blacklist ${slots.joinToString(",")}"
        )
    }

    private var hiddenIconGroups: Set<String> = emptySet()

    /** A touch outside the island closes an open card or line. */
    fun onOutsideTouch() {
        val stage = _state.value.stage
        if (stage == IslandStage.Expanded || stage == IslandStage.Line) onCollapse()
    }

    /** Shows the next waiting item, or else the first item, as a peek. */
    fun showQueuePreview() {
        val key = pending.firstOrNull()?.key ?: visibleItems().minByOrNull { it.effectivePriority }?.key ?: return
        handle(PluginRequest.Peek(key, settings.islandPeekDurationMs))
    }

    private fun visibleItems(): List<IslandItem> =
        itemsByPlugin.values.flatten().filter { it.key !in dismissed }

    private fun handle(request: PluginRequest) {
        val current = _state.value
        val item = visibleItems().firstOrNull { it.key == request.key }
        when (request) {
            is PluginRequest.Collapse -> {
                pending.removeAll { it.key == request.key }
                if (current.focusedKey == request.key) onCollapse()
            }
            is PluginRequest.Peek, is PluginRequest.Expand -> {
                if (item == null) return
                val busy = current.focusedKey != null && current.focusedKey != request.key &&
                    current.stage.rank >= IslandStage.Line.rank
                if (busy) {
                    pending.removeAll { it.key == request.key }
                    pending += request
                    update()
                    return
                }
                show(item, request)
            }
        }
    }

    private fun show(item: IslandItem, request: PluginRequest) {
        pending.removeAll { it.key == item.key }
        val peek = request as? PluginRequest.Peek
        val asLine = peek != null && item.line != null && settings.isIslandLineStageEnabled
        val stage = when {
            asLine -> IslandStage.Line
            item.expanded != null -> IslandStage.Expanded
            item.line != null -> IslandStage.Line
            else -> return
        }
        val sticky = (request as? PluginRequest.Peek)?.sticky ?: (request as PluginRequest.Expand).sticky
        update(stage = stage, focusedKey = item.key)
        timedMs = when {
            sticky -> 0L
            peek != null -> peek.durationMs
            else -> EXPANDED_IDLE_MS
        }
        restartTimer()
    }

    private fun restartTimer() {
        stageTimer?.cancel()
        stageTimer = if (timedMs > 0) scheduler.schedule(timedMs) { onCollapse() } else null
    }

    /** Recomputes the arrangement, the stage and the queue's side bubble. */
    private fun update(stage: IslandStage = ownStage, focusedKey: String? = ownFocus) {
        var items = visibleItems().associateBy { it.key }
        var focus = focusedKey?.takeIf { it in items }
        var newStage = stage
        if (focus == null && newStage.rank >= IslandStage.Line.rank) newStage = IslandStage.Compact
        val entries = items.values.filter { it.compactVisible && it.compact.isNotEmpty() }.map { item ->
            CompactEntry(
                itemKey = item.key,
                cellKeys = item.compact.filterNot { it.soloOnly }.map { it.key },
                soloCellKeys = item.compact.filter { it.soloOnly }.map { it.key },
                priority = item.effectivePriority,
                pinned = item.placement == CompactPlacement.Pinned
            )
        }
        val arrangement = CompactLayoutEngine.arrange(entries, anchor, balance = spec.balanceCompact)
        if (newStage.rank <= IslandStage.Compact.rank) {
            focus = null
            newStage = if (arrangement.visibleItems.isEmpty()) IslandStage.Hidden else IslandStage.Compact
        }
        val waiting = pending.mapNotNull { items[it.key] }
        val bubble = if (waiting.isEmpty() || focus == null) null else SideBubble(
            icons = waiting.map { w ->
                StackIcon(w.key, onSelect = { focusPending(w.key) }) { size ->
                    w.compact.firstOrNull()?.content?.invoke() ?: w.line?.icon?.invoke()
                }
            },
            onOpen = { onAdvance() }
        )
        ownStage = newStage
        ownFocus = focus
        // The settings screen's preview holds the stage it asks for ("auto": the island's own).
        val previewStage = settings.getString("island_preview_stage")
        val preview = IslandStage.entries.firstOrNull {
            it.rank >= IslandStage.Compact.rank && it.name.equals(previewStage, true)
        }
        if (preview == IslandStage.Compact) focus = null
        if (preview != null && preview.rank >= IslandStage.Line.rank) {
            val fits = { i: IslandItem -> if (preview == IslandStage.Line) i.line != null else i.expanded != null }
            val shown = (listOfNotNull(focus?.let(items::get)) + items.values.sortedBy { it.effectivePriority })
                .firstOrNull(fits) ?: previewSample().also { items = items + (it.key to it) }
            focus = shown.key
        }
        _state.value = IslandUiState(
            stage = preview ?: newStage,
            items = items,
            arrangement = arrangement,
            focusedKey = focus,
            sideBubble = bubble,
            sideBubbleKey = bubble?.let { waiting.first().key },
            pulseShadow = PulseShadow.from(settings),
            previewRing = settings.getBoolean("island_preview_ring")
        )
    }

    /** What a preview shows when no item has the asked stage: the sample line and card. */
    private fun previewSample() = IslandItem(
        key = "preview",
        line = LineContent(icon = ComposableSingletons.previewLineIcon, start = service.getString(R.string.island_preview_sample_title)),
        expanded = ExpandedContent { ComposableSingletons.previewExpandedContent(it) }
    )

    private fun focusPending(key: String) {
        val request = pending.firstOrNull { it.key == key } ?: return
        val item = visibleItems().firstOrNull { it.key == key } ?: return
        update(stage = IslandStage.Compact, focusedKey = null)
        show(item, request)
    }

    // IslandActions: the user's gestures on the island.

    /** A tap on [itemKey] (empty: the focused item). True when it did something. */
    override fun onTap(itemKey: String): Boolean {
        val s = _state.value
        val key = itemKey.ifEmpty { s.focusedKey ?: return false }
        val item = s.items[key] ?: return false
        if (s.stage == IslandStage.Expanded && s.focusedKey == key) {
            if (item.overrides?.onExpandedTap?.invoke() == true) return true
            item.onHeaderTap?.let { it(); return true }
            onCollapse()
            return true
        }
        if (item.overrides?.onTap?.invoke() == true) return true
        if (item.expanded == null) {
            // Nothing to open in place: the item's own tap, else its line.
            item.onClick?.let { it(); return true }
            if (item.line == null || s.stage == IslandStage.Line) return false
            show(item, PluginRequest.Peek(key, settings.islandPeekDurationMs))
            return true
        }
        show(item, PluginRequest.Expand(key))
        return true
    }

    /** Swipes the focused item away; it stays off until its plugin drops and republishes it. */
    override fun onDismiss(): Boolean {
        val focused = _state.value.focused ?: return false
        if (!focused.dismissible) return false
        dismissed += focused.key
        stageTimer?.cancel()
        if (!advance()) update(stage = IslandStage.Compact, focusedKey = null)
        return true
    }

    /** Moves on to the next waiting item. */
    override fun onAdvance(): Boolean = advance()

    private fun advance(): Boolean {
        val next = pending.firstOrNull() ?: return false
        focusPending(next.key)
        return true
    }

    override fun onLongPress(itemKey: String) {
        val item = _state.value.items[itemKey] ?: return
        if (item.overrides?.onLongPress?.invoke() == true) return
        if (item.expanded != null) show(item, PluginRequest.Expand(itemKey))
    }

    override fun onOpenFocused() {
        val item = _state.value.focused ?: return
        val opened = item.onOpen?.invoke() ?: item.onClick?.let { it(); true } ?: false
        if (!opened) item.packageName?.let { launchPackage(service, it) }
        onCollapse()
    }

    override fun onCollapse() {
        stageTimer?.cancel()
        stageTimer = null
        if (!advance()) update(stage = IslandStage.Compact, focusedKey = null)
    }

    /** A touch on the island keeps a card or line open for its full time again. */
    override fun onInteraction() {
        if (stageTimer != null) restartTimer()
    }

    override fun onTextInputChanged(active: Boolean) {
        if (active) stageTimer?.cancel() else restartTimer()
        onTextInput(active)
    }

    /** Runs the island's timers on the main thread's handler. */
    private class HandlerDelayScheduler(private val handler: Handler) : DelayScheduler {
        override fun schedule(delayMs: Long, action: () -> Unit): Cancellable {
            val r = Runnable(action)
            handler.postDelayed(r, delayMs)
            return Cancellable { handler.removeCallbacks(r) }
        }
    }

    private companion object {
        /** An expanded card closes after this long without a touch. */
        const val EXPANDED_IDLE_MS = 8_000L

        /** The status bar's icon slots of each group that the island's settings can hide. */
        val ICON_SLOTS = mapOf(
            "clock" to listOf("clock"),
            "system" to listOf("battery", "wifi", "mobile"),
            "notifications" to listOf("notifications")
        )
    }
}
