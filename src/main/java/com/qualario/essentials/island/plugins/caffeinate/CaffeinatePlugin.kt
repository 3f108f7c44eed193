/*
 * The island's caffeinate item: while caffeinate keeps the screen awake, a coffee cup beside the
 * camera with the time left (when the caffeinate options ask for it and a timeout is set), a line,
 * and a card with the timeout presets (each tap moves to the next preset and starts the time
 * again), Stop and Open. It peeks when caffeinate turns on and goes when it turns off.
 */
package com.qualario.essentials.island.plugins.caffeinate

import android.text.format.DateUtils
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
import com.qualario.essentials.domain.controller.CaffeinateController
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
import com.qualario.essentials.island.ui.components.MarqueeText
import com.qualario.essentials.island.ui.components.RollingText
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CaffeinatePlugin : BaseIslandPlugin() {

    override val id = KEY
    override val settingKeys = setOf(KEY_SHOW_TIME, CaffeinateController.KEY_TIMEOUT_MINUTES)

    private var active = false
    /** When the wake lock was taken, for the time left. */
    private var startedAt = 0L
    private var follow: Job? = null

    /** Re-draws the time left every second while it shows. */
    private val tick = object : Runnable {
        override fun run() {
            val c = ctx ?: return
            if (!active) return
            render()
            c.mainHandler.postDelayed(this, 1_000L)
        }
    }

    override fun onStart() {
        val c = ctx ?: return
        follow = c.scope.launch {
            CaffeinateController.isActive.collect { on ->
                if (on == active) return@collect
                active = on
                startedAt = System.currentTimeMillis()
                render()
                c.mainHandler.removeCallbacks(tick)
                if (on) {
                    c.mainHandler.postDelayed(tick, 1_000L)
                    // Asked once the coordinator has taken the item in.
                    c.mainHandler.post { c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs)) }
                }
            }
        }
    }

    override fun onStop() {
        follow?.cancel()
        ctx?.mainHandler?.removeCallbacks(tick)
        active = false
    }

    override fun refresh() = render()

    /** The time left as "mm:ss", or null without a timeout or when the options hide it. */
    private fun remaining(): String? {
        if (!settings.isIslandCaffeinateShowTimeEnabled()) return null
        val total = CaffeinateController.timeoutMillis(CaffeinateController.getTimeoutMinutes(context)) ?: return null
        val left = (total - (System.currentTimeMillis() - startedAt)).coerceAtLeast(0L)
        return DateUtils.formatElapsedTime((left + 999L) / 1_000L)
    }

    /** Moves to the next timeout preset and starts the time again. */
    private fun nextPreset() {
        val presets = CaffeinateController.timeoutPresets
        val now = CaffeinateController.getTimeoutMinutes(context)
        CaffeinateController.setTimeoutMinutes(context, presets[(presets.indexOf(now) + 1) % presets.size])
        CaffeinateController.stop(context)
        CaffeinateController.start(context)
        startedAt = System.currentTimeMillis()
        render()
    }

    private fun render() {
        if (ctx == null || !active) {
            publish(null)
            return
        }
        val left = remaining()
        val title = context.getString(R.string.island_caffeinate_title)
        publish(
            IslandItem(
                key = KEY,
                priority = 55,
                compact = listOfNotNull(
                    CompactCell("caffeinate.icon", content = `ComposableSingletons$CaffeinatePluginKt`.compactCoffeeIcon),
                    left?.let { CompactCell("caffeinate.time") { RollingText(it) } }
                ),
                line = LineContent(
                    icon = `ComposableSingletons$CaffeinatePluginKt`.coffeeIcon,
                    start = title,
                    end = left.orEmpty()
                ),
                expanded = ExpandedContent { scope ->
                    CaffeinateCard(
                        title = title,
                        left = left,
                        onPreset = { nextPreset() },
                        onStop = { CaffeinateController.stop(context); scope.collapse() },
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
        const val KEY = "caffeinate"
        /** The caffeinate options' "show the time left" switch. */
        const val KEY_SHOW_TIME = "island_caffeinate_show_time"
    }
}

/** The caffeinate card: the cup, the title and the time left, then presets, Stop and Open. */
@Composable
private fun CaffeinateCard(
    title: String,
    left: String?,
    onPreset: () -> Unit,
    onStop: () -> Unit,
    onOpen: () -> Unit,
    scope: IslandExpandedScope,
) {
    val spec = scope.spec
    val side = spec.expandedPadding + spec.expandedCorner * 0.35f
    Column(Modifier.fillMaxWidth().padding(spec.expandedOutset)) {
        Spacer(Modifier.height(spec.expandedTopPadding))
        scope.CameraRow(
            horizontalPadding = spec.cameraGap + spec.expandedCorner * 0.35f,
            start = {
                `ComposableSingletons$CaffeinatePluginKt`.coffeeIcon()
                MarqueeText(title, IslandTextStyles.title, Modifier.weight(1f))
            },
            end = { if (left != null) RollingText(left) }
        )
        Spacer(Modifier.height(14.dp))
        ConnectedButtonRow(
            items = listOf(
                ConnectedItem(onPreset, content = `ComposableSingletons$CaffeinatePluginKt`.presetsLabel),
                ConnectedItem(onStop, content = `ComposableSingletons$CaffeinatePluginKt`.stopLabel),
                ConnectedItem(onOpen, content = `ComposableSingletons$CaffeinatePluginKt`.openLabel),
            ),
            height = 36.dp,
            modifier = Modifier.padding(horizontal = side),
            container = Color.White.copy(alpha = 0.2f)
        )
        Spacer(Modifier.height(spec.expandedBottomPadding))
    }
}
