/*
 * Builds the brief island item on each refresh and publishes it, or publishes null when there is
 * no context or the brief is disabled. Settings are read once per refresh and captured as plain
 * values by the expanded-content lambda, so a changed setting shows only after another refresh.
 * Device batteries are read on an IO coroutine into BriefDevicesCache, so the item published in
 * the same refresh may still see the previous list. The expanded view hands its page navigator to
 * pageOpen, which a header tap then invokes.
 */
package com.qualario.essentials.island.plugins.brief

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.remember
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.CompactPlacement
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Brief: the dynamic-island brief item. Nothing is published when
 * `island_brief_enabled` is off.
 */
class BriefPlugin : BaseIslandPlugin() {
    override val id = "brief"

    companion object {
        const val ITEM_KEY = "brief"
    }

    // Page navigator registered by the expanded view; invoked on header tap.
    private var pageOpen: (() -> Unit)? = null

    override val settingKeys = setOf(
        "island_brief_enabled",
        "island_battery_style",
        "island_devices_battery_style",
        "status_glance_calendar_show_all_day",
        "island_brief_show_alarm",
        "island_brief_two_line_header",
        "island_alarm_window_hours",
        "status_glance_calendar_selected_calendars",
        "island_show_glow"
    )

    override fun refresh() {
        if (ctx == null || !settings.isIslandBriefEnabled) {
            publish(null)
            return
        }
        val batteryIconStyle = settings.islandBatteryStyle == "icon"
        val deviceIconStyle = settings.islandDevicesBatteryStyle == "icon"
        // Null when the alarm row is off; otherwise the configured window in hours.
        val alarmHours = if (settings.isIslandBriefShowAlarmEnabled) settings.getIslandAlarmWindowHours() else null
        // Stored calendar IDs are strings, and any that fail to parse are dropped, so ["3", "x",
        // "3"] becomes {3}.
        val calendarIds = settings.getStatusGlanceCalendarSelectedCalendars().mapNotNull { it.toLongOrNull() }.toSet()
        val showAllDay = settings.isStatusGlanceCalendarShowAllDayEnabled()
        val glowEnabled = settings.isIslandShowGlowEnabled()
        // The permission is checked on every refresh, so a newly granted permission takes effect
        // on the next refresh.
        val calendarPermission = context.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED
        val twoLineHeader = settings.getBoolean("island_brief_two_line_header", false)
        // Read device batteries off the refresh path into the cache.
        ctx?.scope?.launch(Dispatchers.IO) {
            // Replaces the whole list in one assignment to a @Volatile field, so readers see
            // either the old list or the new one.
            BriefDevicesCache.devices = readDevices(context)
        }

        val item = IslandItem(
            key = ITEM_KEY,
            priority = 100,
            placement = CompactPlacement.Dynamic,
            compact = listOf(
                CompactCell(
                    key = "brief.placeholder",
                    content = { BriefPlaceholder() }
                )
            ),
            expanded = ExpandedContent { scope ->
                val registerNav = remember(this) {
                    { open: (() -> Unit)? -> pageOpen = open }
                }
                // The remembered registerNav keeps one lambda instance across recompositions; each
                // call overwrites pageOpen, and passing null clears it.
                BriefExpanded(
                    scope = scope, batteryIconStyle = batteryIconStyle,
                    deviceIconStyle = deviceIconStyle,
                    alarmHours = alarmHours, calendarPermission = calendarPermission,
                    calendarIds = calendarIds, showAllDay = showAllDay,
                    glowEnabled = glowEnabled, twoLineHeader = twoLineHeader,
                    registerNav = registerNav
                )
            },
            // Tapping the header opens the next page.
            onHeaderTap = { pageOpen?.invoke() },
            dismissible = false
        )
        publish(item)
    }
}
