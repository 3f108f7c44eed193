/*
 * Turns the latest navigation notification into an island item: a compact pill with distance and
 * maneuver cells, a one-line form and an expanded guidance panel. Notification updates reach the
 * listener, are posted to the main handler and go through update. Update keeps the maneuver bitmap
 * stable, re-renders, and asks NavigationTrigger whether to expand, peek or do nothing. Timed
 * runnables share the main handler's queue: endExpand collapses the panel after a fixed time and
 * may schedule a peek, and endRoute resets the trigger once the notification has stayed gone for
 * the grace period. onStart registers for updates, and onStop cancels every pending runnable.
 */
package com.qualario.essentials.island.plugins.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.NavigationNotificationData
import com.qualario.essentials.domain.model.NavigationParser
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.CompactPlacement
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandPluginContext
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.launchPackage
import com.qualario.essentials.island.plugins.sendPendingIntent
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.essentials.island.ui.components.islandAccent
import com.qualario.essentials.services.NotificationListener

/**
 * Island plugin for navigation notifications. When to expand or peek is decided by
 * [NavigationTrigger]; the plugin reports updates and honours its decision.
 */
class NavigationPlugin : BaseIslandPlugin() {

    override val id: String = ITEM_KEY
    override val settingKeys: Set<String> = setOf(
        "island_show_navigation",
        "island_navigation_on_new",
        "island_navigation_peek_after_expand",
        "island_navigation_expand_distance",
    )

    /**
     * The last published notification, already stabilized, so the next update can compare its
     * instruction text and maneuver pixels against it.
     */
    private var data: NavigationNotificationData? = null
    private val trigger = NavigationTrigger()

    /**
     * Posted only when the notification disappears, so a route that resumes within the grace
     * period keeps its trigger state.
     */
    private val endRoute = Runnable { trigger.reset() }

    /**
     * Collapses only while navigation is still the focused item and still expanded, so it never
     * closes another plugin's content or a panel that has already collapsed.
     */
    private val endExpand = Runnable {
        val c = ctx ?: return@Runnable
        if (c.focusedKey() == ITEM_KEY && c.currentStage() == IslandStage.Expanded) {
            c.request(PluginRequest.Collapse(ITEM_KEY))
            // Only meaningful when the Line stage exists to peek into.
            if (settings.isIslandNavigationPeekAfterExpandEnabled && settings.isIslandLineStageEnabled) {
                c.mainHandler.postDelayed(peekAfterCollapse, COLLAPSE_ANIM_MS)
            }
        }
    }
    // Re-highlight the pill with a Peek once the collapse animation has finished.
    private val peekAfterCollapse = Runnable { ctx?.request?.invoke(PluginRequest.Peek(ITEM_KEY, settings.islandPeekDurationMs)) }

    private val listener = object : NotificationListener.NavigationNotificationListener {
        override fun onNavigationNotificationUpdated(data: NavigationNotificationData?) {
            // Posting to the main handler puts updates in the same queue as the timed runnables;
            // with no context, the update is dropped.
            ctx?.mainHandler?.post { update(data) }
        }
    }

    override fun onStart() {
        NotificationListener.addNavigationNotificationListener(listener)
    }

    override fun onStop() {
        NotificationListener.removeNavigationNotificationListener(listener)
        ctx?.mainHandler?.removeCallbacks(endExpand)
        ctx?.mainHandler?.removeCallbacks(peekAfterCollapse)
        ctx?.mainHandler?.removeCallbacks(endRoute)
        data = null
        // Resets turn tracking at once rather than waiting out the grace period, because stopping
        // ends the route for this plugin.
        endRoute.run()
    }

    override fun refresh() {
        if (ctx == null) return
        data = stabilized(NotificationListener.getLatestNavigationNotification())
        render()
    }

    private fun update(next: NavigationNotificationData?) {
        val c = ctx ?: return
        val stable = stabilized(next)
        // Computed before data is overwritten. A null new instruction never counts as a change, so
        // a notification that only moves the distance from 300 m to 250 m yields false.
        val instructionChanged = stable?.instruction != null && stable.instruction != data?.instruction
        data = stable
        render()
        if (stable == null) {
            // Route gone: reset turn tracking only after a grace period, in case the route resumes.
            c.mainHandler.removeCallbacks(endExpand)
            c.mainHandler.removeCallbacks(peekAfterCollapse)
            c.mainHandler.removeCallbacks(endRoute)
            c.mainHandler.postDelayed(endRoute, ROUTE_GRACE_MS)
            return
        }
        c.mainHandler.removeCallbacks(endRoute) // route alive — cancel pending end-of-route
        // Checked after render, so a disabled plugin still publishes null but never triggers an
        // expand or a peek.
        if (!enabled()) return
        val focused = c.focusedKey()
        // The trigger may act only when nothing else is focused or navigation already is; the
        // current time is passed in for its own timing.
        when (
            trigger.decide(
                stable.instruction.orEmpty(),
                instructionChanged,
                NavigationParser.meters(stable.distance),
                settings.islandNavigationExpandDistance,
                settings.islandNavigationOnNew,
                settings.isIslandLineStageEnabled,
                focused == null || focused == ITEM_KEY,
                System.currentTimeMillis(),
            )
        ) {
            NavigationTrigger.Action.Expand -> expand(c)
            NavigationTrigger.Action.Peek -> c.request(PluginRequest.Peek(ITEM_KEY, settings.islandPeekDurationMs))
            NavigationTrigger.Action.None -> Unit
        }
    }

    /**
     * Keep the previous maneuver bitmap instance when the incoming one has identical pixels, so the
     * maneuver image stays stable across updates.
     */
    private fun stabilized(next: NavigationNotificationData?): NavigationNotificationData? {
        val prev = data
        val prevBmp = prev?.maneuver ?: return next
        val nextBmp = next?.maneuver ?: return next
        // The same instance needs no swap, and different pixels mean a new maneuver, so only a
        // distinct but pixel-identical bitmap is replaced by the previous one.
        if (prevBmp === nextBmp || !prevBmp.sameAs(nextBmp)) return next
        return next.copy(maneuver = prevBmp)
    }

    private fun expand(c: IslandPluginContext) {
        // If navigation is already expanded, this returns without restarting the timer, so
        // repeated Expand decisions don't extend the open time.
        if (c.focusedKey() == ITEM_KEY && c.currentStage() == IslandStage.Expanded) return
        c.mainHandler.removeCallbacks(peekAfterCollapse) // cancel any pending post-collapse peek
        c.request(PluginRequest.Expand(ITEM_KEY))
        c.mainHandler.removeCallbacks(endExpand)
        // Removing before posting keeps a single pending collapse, 6 s after the latest expand.
        c.mainHandler.postDelayed(endExpand, EXPANDED_MS)
    }

    private fun enabled() = settings.isIslandShowNavigationEnabled

    private fun render() {
        val c = ctx
        val d = data
        // Publishing null removes the item when there is no context, no route, or the setting is
        // off.
        if (c == null || d == null || !enabled()) {
            publish(null)
            return
        }
        val line = LineContent(
            icon = { Maneuver(d, size = 20) },
            start = d.instruction.orEmpty(),
            end = d.distance.orEmpty(),
        )
        // The distance cell is dropped when the notification has no distance, which leaves only
        // the maneuver icon.
        publish(
            IslandItem(
                key = ITEM_KEY,
                priority = 22,
                placement = CompactPlacement.Dynamic,
                compact = listOf(
                    d.distance?.let { CompactCell("navigation.distance") { RollingText(it) } },
                    CompactCell("navigation.maneuver") { Maneuver(d, size = 18) },
                ).filterNotNull(),
                line = line,
                expanded = ExpandedContent { scope ->
                    NavigationExpanded(
                        data = d,
                        accent = islandAccent(),
                        onOpen = { open(d) },
                        onExit = d.exitIntent?.let { pi -> { sendPendingIntent(context, pi) } },
                        scope = scope,
                    )
                },
                onClick = { open(d) },
                packageName = d.packageName,
            ),
        )
    }

    private fun open(d: NavigationNotificationData) {
        // Launches the app's package instead when sendPendingIntent reports that the content
        // intent could not be sent.
        if (!sendPendingIntent(context, d.contentIntent)) launchPackage(context, d.packageName)
    }

    companion object {
        const val ITEM_KEY = "navigation"

        /** Let the collapse animation finish before re-highlighting the pill with a peek. */
        private const val COLLAPSE_ANIM_MS = 600L

        /** How long the guidance panel stays open before it collapses on its own. */
        private const val EXPANDED_MS = 6_000L

        /**
         * How long to wait for a route to return before treating a missing notification as a real
         * end-of-route.
         */
        private const val ROUTE_GRACE_MS = 60_000L
    }
}

/*
 * Draws the navigation maneuver glyph at the given size in dp. It shows the notification's
 * maneuver bitmap when one is present, and otherwise the round navigation drawable tinted with the
 * island accent.
 */
@Composable
fun Maneuver(d: NavigationNotificationData, size: Int) {
    // Use the maneuver bitmap when present, otherwise the generic navigation icon.
    if (d.maneuver != null) {
        // Passing the same navigation drawable as fallbackRes keeps the bitmap path's fallback
        // consistent with the else branch.
        IslandBitmap(
            bitmap = d.maneuver,
            size = size.dp,
            fallbackRes = R.drawable.round_navigation_24
        )
    } else {
        IslandIcon(R.drawable.round_navigation_24, islandAccent(), size.dp)
    }
}
