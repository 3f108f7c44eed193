/*
 * The island's travel item: while a location-reached alarm is on its way (LocationReachedController's
 * active alarm), a pin beside the camera, a line naming the destination, and a card with Stop
 * (ends the alarm) and Open (the app). It peeks when an alarm starts and goes when it ends.
 */
package com.qualario.essentials.island.plugins.travel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.controller.LocationReachedController
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.launchPackage
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.MarqueeText
import com.qualario.essentials.island.ui.components.islandAccent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class TravelPlugin : BaseIslandPlugin() {

    override val id = KEY

    /**
     * The alarm last matched from the controller's flows; null means no active alarm, so render
     * withdraws the item.
     */
    private var alarm: LocationAlarm? = null
    /**
     * The collection started in onStart; onStop cancels it so no later emission republishes the
     * item.
     */
    private var follow: Job? = null

    override fun onStart() {
        // Without a plugin context there is no scope to collect in, so the plugin stays silent
        // until started with one.
        val c = ctx ?: return
        // The alarms are read from the settings where the app last wrote them.
        LocationReachedController.load(context)
        follow = c.scope.launch {
            // The active id is looked up in the current alarm list, so an id without a matching
            // alarm yields null, the same as no alarm at all.
            combine(LocationReachedController.activeId, LocationReachedController.alarms) { id, alarms ->
                alarms.firstOrNull { it.id == id }
            }.collect { next ->
                val started = next != null && next.id != alarm?.id
                // started is worked out before this overwrite because it compares against the
                // previous alarm; a list update for the same alarm id re-renders without peeking
                // again.
                alarm = next
                render()
                // Asked once the coordinator has taken the item in.
                if (started) c.mainHandler.post { c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs)) }
            }
        }
    }

    override fun onStop() {
        // The alarm is cleared as well, so a refresh after stopping publishes null rather than a
        // stale item.
        follow?.cancel()
        alarm = null
    }

    /**
     * Rebuilds from the cached alarm without touching the controller.
     */
    override fun refresh() = render()

    private fun render() {
        val a = alarm
        // Publishing null withdraws the item, which the coordinator treats as the plugin letting
        // it go.
        if (ctx == null || a == null) {
            publish(null)
            return
        }
        val pin = R.drawable.rounded_location_on_24
        // The item key matches the plugin id, so the Peek request sent on start targets this very
        // item. onOpen returns true, so the coordinator's open does not also launch packageName.
        publish(
            IslandItem(
                key = KEY,
                priority = 35,
                compact = listOf(CompactCell("travel.pin") { IslandIcon(pin, islandAccent(), 18.dp) }),
                line = LineContent(icon = { IslandIcon(pin, islandAccent()) }, start = a.name),
                expanded = ExpandedContent { scope ->
                    TravelCard(
                        name = a.name,
                        onStop = { LocationReachedController.stop(context); scope.collapse() },
                        onOpen = { scope.openApp() },
                        scope = scope
                    )
                },
                onOpen = { launchPackage(context, context.packageName); true },
                packageName = context.packageName
            )
        )
    }

    companion object {
        /**
         * Serves as both the plugin id and the item key.
         */
        const val KEY = "travel"
    }
}

/** The travel card: the destination, then Stop and Open. */
@Composable
private fun TravelCard(name: String, onStop: () -> Unit, onOpen: () -> Unit, scope: IslandExpandedScope) {
    val spec = scope.spec
    // The horizontal padding adds 35% of the corner size to the camera gap; for example, a gap of
    // 8 and a corner of 20 give 15.
    Column(Modifier.fillMaxWidth().padding(spec.expandedOutset)) {
        Spacer(Modifier.height(spec.expandedTopPadding))
        scope.CameraRow(
            horizontalPadding = spec.cameraGap + spec.expandedCorner * 0.35f,
            start = {
                IslandIcon(R.drawable.rounded_location_on_24, islandAccent())
                MarqueeText(name, IslandTextStyles.title, Modifier.weight(1f))
            }
        )
        Spacer(Modifier.height(14.dp))
        // The Stop and Open buttons share one 36dp row over a translucent white container, inset
        // like the header by 35% of the corner.
        ConnectedButtonRow(
            items = listOf(
                ConnectedItem(onStop, content = `ComposableSingletons$TravelPluginKt`.stopLabel),
                ConnectedItem(onOpen, content = `ComposableSingletons$TravelPluginKt`.openLabel),
            ),
            height = 36.dp,
            modifier = Modifier.padding(horizontal = spec.expandedPadding + spec.expandedCorner * 0.35f),
            container = Color.White.copy(alpha = 0.2f)
        )
        // The bottom padding mirrors the top spacer so the card's content sits between the spec's
        // insets.
        Spacer(Modifier.height(spec.expandedBottomPadding))
    }
}
