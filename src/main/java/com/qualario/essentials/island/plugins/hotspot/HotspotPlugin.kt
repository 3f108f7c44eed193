/*
 * Shows a mobile hotspot item on the island while the system reports the access point as on and
 * the island_show_hotspot setting allows it. The on/off state comes from a broadcast receiver
 * registered in onStart plus one direct read, and every change passes through setEnabled, which
 * starts or stops a polling coroutine and re-renders. The poll reads tethered traffic and a client
 * count on the IO dispatcher, stores them in shared fields, and render turns those fields into an
 * IslandItem or publishes null to remove it. onStop cancels the poll and clears the state, so
 * onStart must run again before updates resume.
 */
package com.qualario.essentials.island.plugins.hotspot

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.format.Formatter
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.CompactPlacement
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandPluginContext
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.utils.PermissionUtils
import com.qualario.essentials.utils.ShellUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lsposed.hiddenapibypass.HiddenApiBypass

/**
 * Mobile hotspot island item.
 *
 * - **Enabled** is detected through the [ACTION_AP_STATE] broadcast; the current
 *   state is read once on start through the hidden `isWifiApEnabled`.
 * - **Connected clients** come from `dumpsys tethering` via shell, and the tethered
 *   byte count from [NetworkStatsManager] (requires usage access). Both are polled
 *   only while the hotspot is on and the item is enabled in settings.
 */
class HotspotPlugin : BaseIslandPlugin() {

    override val id = KEY
    override val settingKeys = setOf("island_show_hotspot")

    private val wifi by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
    private val stats by lazy { context.getSystemService(NetworkStatsManager::class.java)!! }

    private var enabled = false
    /**
     * Null means no count is known, either because polling has not run yet or because the shell
     * read failed.
     */
    private var clients: Int? = null
    /**
     * Bytes used since this polling run began, computed as the current total minus baseline.
     */
    private var bytes: Long? = null
    /**
     * The first non-null total seen in the current polling run, cleared whenever polling stops, so
     * a new run counts from zero again.
     */
    private var baseline: Long? = null
    private var pollJob: Job? = null

    /** Receives the system hotspot state broadcast. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // A missing extra defaults to 0, which does not match the enabled state, so it reads
            // as off.
            val state = intent.getIntExtra(EXTRA_AP_STATE, 0)
            setEnabled(state == AP_STATE_ENABLED)
        }
    }

    override fun onStart() {
        // Registration failures are swallowed, and the direct read below still sets the initial
        // state.
        try {
            context.registerReceiver(receiver, IntentFilter(ACTION_AP_STATE))
        } catch (_: Exception) {}
        // The hotspot may already be on before the receiver is registered,
        // so read the current state now.
        setEnabled(readApEnabled())
    }
    override fun onStop() {
        pollJob?.cancel(); pollJob = null
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        // Resetting enabled to false lets the next onStart call to setEnabled(true) pass the
        // equality check and start polling again.
        enabled = false; bytes = null; clients = null; baseline = null
    }

    /**
     * Re-checks the setting, so toggling island_show_hotspot starts or stops polling without a
     * state broadcast.
     */
    override fun refresh() { syncPolling(); render() }

    private fun setEnabled(on: Boolean) {
        // An unchanged state returns early, so repeated broadcasts do not re-render, and nothing
        // runs while ctx is null.
        if (ctx == null || on == enabled) return
        enabled = on
        syncPolling(); render()
    }

    /** Poll connected clients + tethered bytes only while enabled and showing. */
    private fun syncPolling() {
        val c = ctx ?: return
        if (!enabled || !settings.isIslandShowHotspotEnabled()) {
            pollJob?.cancel(); pollJob = null
            bytes = null; clients = null; baseline = null
            return
        }
        // A job that is still active is kept, so repeated refresh calls never start a second loop.
        if (pollJob?.isActive == true) return
        // Tethered usage is queried from one day before polling starts.
        windowStart = System.currentTimeMillis() - WINDOW_MS
        pollJob = c.scope.launch {
            while (true) {
                val total = withContext(Dispatchers.IO) { readTetheredBytes() }
                val clientCount = withContext(Dispatchers.IO) { readClientCount() }
                // The check follows the IO reads because the state can change while they run.
                if (ctx == null || !enabled) break
                // Example: if the first total is 5,000,000 it becomes the baseline and bytes shows
                // 0, and a later total of 5,300,000 shows 300,000, with any negative difference
                // clamped to 0.
                if (total != null && baseline == null) baseline = total
                bytes = total?.let { it - (baseline ?: it) }?.coerceAtLeast(0L)
                clients = clientCount
                render()
                delay(POLL_MS)
            }
        }
    }

    /**
     * Set only by syncPolling before each launch, and used by readTetheredBytes as the fixed start
     * of every query in that run.
     */
    private var windowStart: Long = 0L

    /** Calls the non-public [WifiManager.isWifiApEnabled] through HiddenApiBypass. */
    private fun readApEnabled(): Boolean {
        return try {
            // Any result other than true, including null or a thrown exception or error (the
            // bypass can't load where the runtime isn't ART), counts as off.
            val m = HiddenApiBypass.invoke(WifiManager::class.java, wifi, "isWifiApEnabled") as? Boolean
            m == true
        } catch (_: Throwable) {
            false
        }
    }

    private fun readClientCount(): Int? {
        val svc = ctx?.service ?: return null
        // Both shell checks must pass, otherwise the count stays null.
        if (!ShellUtils.isAvailable(svc) || !ShellUtils.hasPermission(svc)) return null
        val out = ShellUtils.runCommandWithOutput(svc, "dumpsys tethering", useRoot = false)
            ?: return null
        return TetheringDump.clientCount(out)
    }

    /**
     * Tethered bytes since [windowStart]. Requires the usage-access app-op
     * ([PermissionUtils.hasUsageStatsPermission]); without it the query is skipped,
     * so the summary falls back to the client count alone.
     */
    private fun readTetheredBytes(): Long? {
        val hasApp = PermissionUtils.hasUsageStatsPermission(context)
        if (!hasApp) return null
        return try {
            val end = System.currentTimeMillis()
            var sum = 0L
            // Adds up tethering-UID traffic on both mobile and Wi-Fi, counting received plus sent
            // bytes over every bucket.
            for (networkType in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) {
                sum += stats.queryDetailsForUid(
                    networkType, null, windowStart, end, NetworkStats.Bucket.UID_TETHERING
                ).use { s ->
                    val b = NetworkStats.Bucket()
                    var part = 0L
                    while (s.hasNextBucket()) { s.getNextBucket(b); part += b.rxBytes + b.txBytes }
                    part
                }
            }
            sum
        } catch (e: Exception) {
            // Any failure yields null, so that poll drops the byte text from the subtitle.
            Log.d(TAG, "Tethered bytes query failed", e)
            null
        }
    }

    private fun render() {
        if (ctx == null || !enabled || !settings.isIslandShowHotspotEnabled()) {
            publish(null); return
        }
        // Zero clients is treated the same as an unknown count, so neither the icon nor the
        // subtitle shows a number.
        val clients = clients?.takeIf { it > 0 }
        val clientsText = clients?.let {
            context.resources.getQuantityString(R.plurals.island_hotspot_clients, it, it)
        }
        // Example: 2 clients and 300,000 bytes give the plural text and a short size joined by a
        // middle dot, and with neither value the subtitle is empty.
        val subline = listOfNotNull(clientsText, bytes?.let { Formatter.formatShortFileSize(context, it) })
            .joinToString(" · ")
        // One compact cell holds the hotspot icon, which receives the client count or null.
        val cells = listOf(
            CompactCell(
                key = "hotspot.icon",
                content = { HotspotIcon(clients) }
            )
        )
        publish(
            IslandItem(
                key = KEY,
                priority = 61,
                placement = CompactPlacement.Dynamic,
                compact = cells,
                line = LineContent(
                    icon = { WifiTetheringIcon() },
                    start = context.getString(R.string.island_show_hotspot_title),
                    end = subline
                )
            )
        )
    }

    companion object {
        private const val TAG = "HotspotPlugin"
        const val KEY = "hotspot"
        private const val POLL_MS = 10_000L
        private const val WINDOW_MS = 86_400_000L
        private const val ACTION_AP_STATE = "android.net.wifi.WIFI_AP_STATE_CHANGED"
        private const val EXTRA_AP_STATE = "wifi_state" // WifiManager.EXTRA_WIFI_AP_STATE
        private const val AP_STATE_ENABLED = 13         // WifiManager.WIFI_AP_STATE_ENABLED
    }
}

/*
 * Draws a hotspot icon with an optional badge showing how many clients are connected. The badge
 * sits in the icon's bottom-right corner. A circle of the icon is erased behind it so the digits
 * stay readable over the glyph.
 */
/**
 * A null count shows the bare icon. Any non-null count shows a badge, and zero shows "0".
 */
@Composable
internal fun HotspotIcon(count: Int?) {
    // Offscreen compositing keeps the BlendMode.Clear circle inside this layer, so it erases only
    // icon pixels instead of punching through to whatever is drawn behind the island.
    Box(
        modifier = Modifier
            .size(24.dp)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        contentAlignment = Alignment.TopStart,
    ) {
        // The icon is 20dp inside a 24dp box, so the 11dp badge at the bottom-end overlaps only
        // the icon's lower-right corner.
        IslandIcon(
            res = R.drawable.rounded_wifi_tethering_24,
            tint = com.qualario.essentials.island.ui.components.islandAccent(),
            size = 20.dp,
            modifier = Modifier.align(Alignment.TopStart),
        )
        if (count != null) {
            // Punch a transparent hole behind the badge so the icon doesn't show through it
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(11.dp)
                    .drawBehind {
                        // With no radius or center given, the circle fills the 11dp box. The
                        // colour has no effect because Clear removes whatever is under it.
                        drawCircle(
                            color = Color.Black,
                            blendMode = BlendMode.Clear,
                        )
                    },
            )
            // Counts above 9 become "9+" at 6sp so both characters fit in the 11dp width. For
            // example, 12 shows "9+" and 7 shows "7" at 8sp. Trimming line height and font padding
            // keeps the text centred in the cleared circle.
            Text(
                text = if (count > 9) "9+" else "$count",
                color = com.qualario.essentials.island.ui.components.islandAccent(),
                fontSize = if (count > 9) 6.sp else 8.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(11.dp),
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = LocalTextStyle.current.copy(
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
            )
        }
    }
}
