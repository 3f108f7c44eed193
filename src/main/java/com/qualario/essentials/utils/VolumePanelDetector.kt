/*
 * isVolumePanel rejects non-system windows and accepts a matching title first. Only then does it
 * check a per-window-id cache shared under a lock, and on a miss or stale entry it walks the
 * window's nodes through inspect and hasVolumeId.
 */
package com.qualario.essentials.utils

import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

/**
 * Detects whether an accessibility window is the SystemUI volume panel.
 * Matches a TYPE_SYSTEM window by its title, by known volume dialog view ids,
 * or by any of the first few nodes having "volume" in its view id.
 * Results are cached briefly per window id.
 */
object VolumePanelDetector {

    private const val SYSTEM_UI = "com.android.systemui"
    private const val MAX_NODES = 24
    /**
     * Entries younger than this many milliseconds of uptime are reused. Older ones trigger a fresh
     * node walk.
     */
    private const val CACHE_MS = 400L

    private val VOLUME_IDS = listOf(
        "$SYSTEM_UI:id/volume_dialog",
        "$SYSTEM_UI:id/volume_dialog_container"
    )

    /**
     * Maps each window id to a pair of uptime timestamp and result. It is shared mutable state, so
     * every read and write goes through synchronized(cache).
     */
    private val cache = HashMap<Int, Pair<Long, Boolean>>()

    fun isVolumePanel(window: AccessibilityWindowInfo): Boolean {
        if (window.type != AccessibilityWindowInfo.TYPE_SYSTEM) return false

        val title = window.title?.toString()
        if (title != null && title.contains("Volume", ignoreCase = true)) return true

        // uptimeMillis is monotonic, so wall-clock changes cannot make cached entries look fresh
        // or stale.
        val now = SystemClock.uptimeMillis()
        synchronized(cache) {
            cache[window.id]?.let { (ts, result) ->
                if (now - ts < CACHE_MS) return result
            }
        }

        // inspect runs outside the lock, so two callers can both walk the same window, and the
        // later write simply overwrites the earlier one.
        val result = inspect(window)
        synchronized(cache) {
            // When more than 16 ids are stored, the whole map is dropped instead of evicting
            // single entries.
            if (cache.size > 16) cache.clear()
            cache[window.id] = now to result
        }
        return result
    }

    private fun inspect(window: AccessibilityWindowInfo): Boolean {
        val root = window.root ?: return false
        if (root.packageName?.toString() != SYSTEM_UI) return false

        if (VOLUME_IDS.any { id ->
                root.findAccessibilityNodeInfosByViewId(id).isNotEmpty()
            }) {
            return true
        }

        return hasVolumeId(root)
    }

    private fun hasVolumeId(root: AccessibilityNodeInfo): Boolean {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var visited = 0
        // The search is breadth-first. The root counts as the first visit, so at most the root
        // plus 23 descendants are checked, shallowest first. Children queued beyond that are never
        // examined.
        while (queue.isNotEmpty() && visited < MAX_NODES) {
            val node = queue.removeFirst()
            visited++
            if (node.viewIdResourceName?.contains("volume", ignoreCase = true) == true) {
                return true
            }
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.add(it) }
            }
        }
        return false
    }
}
