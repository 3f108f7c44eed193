/*
 * The example island provider: the part another app plays, kept as short as the SDK allows. Once
 * a paired host attaches, it publishes one item ("sample") with a compact cell, a line, an
 * expanded card whose tap is a callback action ("ping"), and one brief card. Each ping counts up,
 * publishes again and peeks, so the line shows how often the action reached the provider. On API 30+ it
 * answers the card's surface request with a SurfaceControlViewHost showing the same count.
 */
package com.qualario.island.sample

import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.SurfaceControlViewHost
import android.widget.TextView
import com.qualario.island.sdk.BriefCardPayload
import com.qualario.island.sdk.HostInfo
import com.qualario.island.sdk.IslandAction
import com.qualario.island.sdk.IslandActionType
import com.qualario.island.sdk.IslandCellPayload
import com.qualario.island.sdk.IslandExpandedPayload
import com.qualario.island.sdk.IslandHostHandle
import com.qualario.island.sdk.IslandInteractionsPayload
import com.qualario.island.sdk.IslandItemPayload
import com.qualario.island.sdk.IslandLinePayload
import com.qualario.island.sdk.IslandPayload
import com.qualario.island.sdk.SurfaceRequest

class SampleIslandProvider : com.qualario.island.sdk.IslandProviderService() {

    private var pings = 0
    private val surfaces = HashMap<String, SurfaceControlViewHost>()

    override fun onHostAttached(host: IslandHostHandle, info: HostInfo) = publish()

    override fun onAction(itemKey: String, actionId: String) {
        if (itemKey != ITEM || actionId != ACTION_PING) return
        pings++
        publish()
        // Show the new count as the item's line.
        host?.peek(ITEM)
    }

    override fun onRequestSurface(
        itemKey: String,
        request: SurfaceRequest,
        deliver: (SurfaceControlViewHost.SurfacePackage?) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return deliver(null)
        val display = getSystemService(DisplayManager::class.java)?.getDisplay(request.displayId)
            ?: return deliver(null)
        val view = TextView(this).apply {
            text = line()
            setTextColor(Color.WHITE)
        }
        val host = SurfaceControlViewHost(this, display, request.hostToken)
        host.setView(view, request.widthPx, request.heightPx)
        surfaces.put(itemKey, host)?.release()
        deliver(host.surfacePackage)
    }

    override fun onReleaseSurface(itemKey: String) {
        surfaces.remove(itemKey)?.release()
    }

    private fun line() = if (pings == 0) "Tap the card" else "Pinged $pings×"

    private fun publish() {
        val ping = IslandAction(IslandActionType.CALLBACK, ACTION_PING)
        host?.publish(
            IslandPayload(
                items = listOf(
                    IslandItemPayload(
                        key = ITEM,
                        compact = listOf(IslandCellPayload(key = "count", text = "$pings")),
                        line = IslandLinePayload(start = "Example", end = line()),
                        expanded = IslandExpandedPayload(heightDp = 120),
                        interactions = IslandInteractionsPayload(onExpandedTap = ping),
                    ),
                ),
                briefCards = listOf(BriefCardPayload(key = ITEM, title = "Example", subtitle = line())),
            ),
        )
    }

    private companion object {
        const val ITEM = "sample"
        const val ACTION_PING = "ping"
    }
}
