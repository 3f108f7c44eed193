/*
 * The island's flashlight item: while a camera's torch is on (the camera service's torch
 * callback), the torch beside the camera, a line, and a card whose Off turns the torch off. It
 * peeks when the torch turns on and goes when it turns off.
 */
package com.qualario.essentials.island.plugins.flashlight

import android.hardware.camera2.CameraManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.ConnectedTextLabel
import com.qualario.essentials.island.ui.components.MarqueeText

/**
 * Keeps the ids of lit cameras in lit, which changes only through the torch callback, and
 * publishes or withdraws its single item from that set on every change and on refresh.
 */
class FlashlightPlugin : BaseIslandPlugin() {

    override val id = KEY

    /**
     * Looked up on first use. The !! throws if no CameraManager is returned, but every use sits
     * inside runCatching, so that failure is swallowed along with any camera error.
     */
    private val cameras by lazy { context.getSystemService(CameraManager::class.java)!! }
    /** The cameras whose torch is on. */
    private val lit = LinkedHashSet<String>()

    /**
     * Registered with the context's main handler, so its calls arrive on that handler's thread.
     */
    private val torch = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            // With no context attached, a torch change is ignored and lit stays as it was.
            val c = ctx ?: return
            // Read before lit changes, so a peek fires only when lit goes from empty to non-empty.
            // Two cameras lighting one after the other peek once. One turning off while another
            // stays lit does not peek. A repeated enabled=true for the same id adds nothing to the
            // set.
            val was = lit.isNotEmpty()
            if (enabled) lit += cameraId else lit -= cameraId
            // Publishes first, so the item keyed KEY is already in place when the peek that names
            // it is requested.
            render()
            if (!was && lit.isNotEmpty()) c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
        }
    }

    /**
     * If registration throws, the failure is swallowed, no callback ever arrives, lit stays empty
     * and render publishes nothing.
     */
    override fun onStart() {
        val c = ctx ?: return
        runCatching { cameras.registerTorchCallback(torch, c.mainHandler) }
    }

    /**
     * Unregisters before clearing, so no late callback can refill lit after it is emptied. onStop
     * does not call render itself.
     */
    override fun onStop() {
        runCatching { cameras.unregisterTorchCallback(torch) }
        lit.clear()
    }

    override fun refresh() = render()

    /**
     * Loops over a copy of lit, so the set can change while the loop runs. Ids leave lit only when
     * the callback reports their torch off. A camera that fails is skipped without stopping the
     * rest.
     */
    private fun turnOff() {
        lit.toList().forEach { id -> runCatching { cameras.setTorchMode(id, false) } }
    }

    /**
     * publish(null) withdraws the item whenever the plugin is detached or no torch is lit.
     */
    private fun render() {
        if (ctx == null || lit.isEmpty()) {
            publish(null)
            return
        }
        // Read once and shared by the line and the card, so both show the same title.
        val title = context.getString(R.string.island_flashlight_title)
        publish(
            IslandItem(
                key = KEY,
                priority = 52,
                compact = listOf(CompactCell("flashlight.icon") { FlashlightIconA() }),
                line = LineContent(icon = { FlashlightIconSmall() }, start = title),
                expanded = ExpandedContent { scope ->
                    FlashlightCard(title, onOff = { turnOff(); scope.collapse() }, scope = scope)
                }
            )
        )
    }

    companion object {
        const val KEY = "flashlight"
    }
}

/** The flashlight card: the torch and its title, then Off. */
@Composable
private fun FlashlightCard(title: String, onOff: () -> Unit, scope: IslandExpandedScope) {
    // The spacing of the card is taken from the scope's spec, so the card follows the island's
    // current geometry.
    val spec = scope.spec
    Column(Modifier.fillMaxWidth().padding(spec.expandedOutset)) {
        Spacer(Modifier.height(spec.expandedTopPadding))
        // Inset is the camera gap plus 35% of the expanded corner radius. For example, a 10dp gap
        // and a 20dp corner give 17dp.
        scope.CameraRow(
            horizontalPadding = spec.cameraGap + spec.expandedCorner * 0.35f,
            start = {
                FlashlightIconB()
                MarqueeText(title, IslandTextStyles.title, Modifier.weight(1f))
            },
            end = { CameraRowContent() }
        )
        Spacer(Modifier.height(14.dp))
        // The single Off button adds the same 35% corner share to expandedPadding, tying its inset
        // to the corner radius as the camera row's is.
        ConnectedButtonRow(
            items = listOf(
                ConnectedItem(onOff) { ConnectedTextLabel(stringResource(R.string.island_flashlight_off)) }
            ),
            height = 36.dp,
            modifier = Modifier.padding(horizontal = spec.expandedPadding + spec.expandedCorner * 0.35f),
            container = Color.White.copy(alpha = 0.2f)
        )
        Spacer(Modifier.height(spec.expandedBottomPadding))
    }
}
