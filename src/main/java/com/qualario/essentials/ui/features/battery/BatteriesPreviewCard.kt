/*
 * Builds a card of battery rings for the phone, a connected Mac and saved Bluetooth devices.
 * BatteriesPreviewCard gets its entries from previewItems, which reads the phone's live level from
 * BatteryManager and everything else from SettingsRepository. previewItems tags each entry with a
 * key, orders the entries through BluetoothDeviceOrder and trims them to the configured maximum.
 * The card then picks one ring size that fits every entry into its fixed height and renders each
 * entry to a bitmap with BatteryRingDrawer. statusIcon supplies each entry's badge, and that badge
 * also decides which battery icon is drawn when percentages are shown.
 */
package com.qualario.essentials.ui.features.battery

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.BatteryRingDrawer
import com.qualario.essentials.utils.BluetoothBatteryUtils
import com.qualario.essentials.utils.BluetoothDeviceIcons
import com.qualario.essentials.utils.BluetoothDeviceOrder
import com.qualario.essentials.utils.battery.ChargeLimitUtil
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Draws a rounded card of the given height with one ring image per entry; the entry list and the
 * percentage flag are cached and rebuilt only when the keys below change.
 */
@Composable
fun BatteriesPreviewCard(
    viewModel: MainViewModel,
    height: Dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Passed to previewItems as the take limit, so the card never shows more than this many rings.
    val maxDevices = viewModel.batteryWidgetMaxDevices.intValue
    // Re-read show-percentage whenever the preview trigger version changes
    val version = BatteriesPreviewTrigger.version.intValue
    // SettingsRepository is created and queried only when version changes, not on every
    // recomposition.
    val showPercentage = remember(version) {
        SettingsRepository(context).isBatteryShowPercentageEnabled()
    }

    // Rebuild items when settings change, plus once more after a short delay.
    val btEnabled = viewModel.isBluetoothDevicesEnabled.value
    val acEnabled = viewModel.isAirSyncConnectionEnabled().value
    // Each bump comes from the effect below; because it is a key of the items cache, it makes
    // previewItems read storage again even when no setting changed.
    val delayedTrigger = remember {
        androidx.compose.runtime.mutableIntStateOf(0)
    }
    // A change in any of these keys cancels the pending delay and starts a new one, so several
    // quick changes lead to a single bump 800 ms after the last one.
    androidx.compose.runtime.LaunchedEffect(version, maxDevices, btEnabled, acEnabled) {
        kotlinx.coroutines.delay(800)
        delayedTrigger.intValue += 1
    }
    // previewItems reads storage directly, so these keys only decide when it runs, not what it
    // returns.
    val items = remember(version, maxDevices, btEnabled, acEnabled, delayedTrigger.intValue) {
        previewItems(context, maxDevices)
    }

    val primaryColor = MaterialTheme.colorScheme.primary
    val errorColor = MaterialTheme.colorScheme.error
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    val surfaceColor = MaterialTheme.colorScheme.surface
    // Amber used for the low-battery warning ring
    val warningColor = Color(0xFFFFC107)

    // Measure the container in both dimensions so the rings fit inside it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center
    ) {
        val spacingDp = 8.dp
        val paddingDp = 12.dp

        val availWidthDp = maxWidth - (paddingDp * 2)
        val availHeightDp = maxHeight - (paddingDp * 2)

        // Find the largest ring size that fits in both dimensions
        var ringSizeDp = 72.dp
        while (ringSizeDp > 28.dp) {
            // Counts how many ring-plus-gap cells fit once the last gap is added back, with at
            // least one. Example: with 300 by 100 dp available and six items, a 72 dp ring gives
            // 308/80 = 3 columns, 2 rows and 152 dp, which is too tall. Shrinking in 4 dp steps,
            // 44 dp gives 5 columns, 2 rows and 96 dp, which fits.
            val cols = ((availWidthDp + spacingDp) / (ringSizeDp + spacingDp)).toInt().coerceAtLeast(1)
            val rows = (items.size + cols - 1) / cols
            val requiredHeight = (ringSizeDp + spacingDp) * rows - spacingDp
            if (requiredHeight <= availHeightDp) break
            // The loop ends at 28 dp even if that size still overflows, so 28 dp is the smallest
            // ring drawn.
            ringSizeDp -= 4.dp
        }

        val density = context.resources.displayMetrics.density
        // Bitmap edge in pixels, never below 32; for example, 44 dp at density 2.75 gives 121 px,
        // and the Image is then sized back to ringSizeDp.
        val widthPx = (ringSizeDp.value * density).toInt().coerceAtLeast(32)

        FlowRow(
            modifier = Modifier.padding(paddingDp),
            horizontalArrangement = Arrangement.spacedBy(spacingDp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(spacingDp, Alignment.CenterVertically)
        ) {
            items.forEach { item ->
                val color = when {
                    // Level 10 or lower is red, 11 to 19 is amber, and 20 or above uses the
                    // primary color.
                    item.level <= 10 -> errorColor
                    item.level < 20 -> warningColor
                    else -> primaryColor
                }
                // Keyed by every input of the drawing, so a ring is redrawn only when its level,
                // icons, size, colors or the percentage setting change.
                val bitmap = remember(item.level, item.iconRes, item.statusIconRes, widthPx, color, onSurfaceColor, surfaceColor, showPercentage) {
                    val icon = ContextCompat.getDrawable(context, item.iconRes)
                    val statusIcon = item.statusIconRes?.let { ContextCompat.getDrawable(context, it) }
                    // The text is the bare number, such as "57"; with the setting off, no text is
                    // passed.
                    val displayText = if (showPercentage) item.level.toString() else null
                    // With percentage shown, only the charging and shield badges are drawn as battery icon
                    val batteryIcon = if (showPercentage) {
                        when (item.statusIconRes) {
                            R.drawable.rounded_bolt_filled_24 ->
                                item.statusIconRes?.let { ContextCompat.getDrawable(context, it) }
                            R.drawable.rounded_shield_filled_24 ->
                                item.statusIconRes?.let { ContextCompat.getDrawable(context, it) }
                            else -> null
                        }
                    } else null
                    // Use a slightly transparent track so the container background shows through
                    val trackColor = onSurfaceColor.copy(alpha = 0.15f).toArgb()
                    val bgColor = onSurfaceColor.toArgb()
                    BatteryRingDrawer.drawBatteryWidget(
                        context = context,
                        level = item.level,
                        color = color.toArgb(),
                        backgroundColor = trackColor,
                        textColor = bgColor,
                        containerColor = surfaceColor.toArgb(),
                        centerIcon = icon,
                        statusIcon = statusIcon,
                        width = widthPx,
                        height = widthPx,
                        displayText = displayText,
                        batteryIcon = batteryIcon
                    )
                }
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(ringSizeDp)
                )
            }
        }
    }
}

/**
 * Map a battery level (0-100) and charging state to a status badge icon.
 * Shield badge is shown when charging is paused by an active charge limit.
 */
private fun statusIcon(level: Int, isCharging: Boolean, pausedByLimit: Boolean = false): Int? = when {
    // Order matters: a limit-paused phone gets the shield even while charging, and a charging
    // device gets the bolt even at 5 percent.
    pausedByLimit -> R.drawable.rounded_shield_filled_24
    isCharging -> R.drawable.rounded_bolt_filled_24
    // The alert badge appears only when not charging at 15 or less; for example, 15 gets it and 16
    // gets none.
    level <= 15 -> R.drawable.rounded_battery_android_frame_alert_24
    else -> null
}

/**
 * Collects key and item pairs with the phone first, then the Mac, then Bluetooth, so the ordering
 * step can place them by key before the list is cut.
 */
private fun previewItems(context: Context, max: Int): List<PreviewItem> {
    val prefs = SettingsRepository(context)
    val keyed = mutableListOf<Pair<String, PreviewItem>>()

    val bm = context.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
    val phoneLevel = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Only BATTERY_STATUS_CHARGING counts as charging; a full or not-charging status gives false.
    val phoneCharging = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_STATUS) ==
        android.os.BatteryManager.BATTERY_STATUS_CHARGING
    val phonePausedByLimit = ChargeLimitUtil.isShielded(context, phoneLevel, phoneCharging)
    keyed.add(
        "__phone" to PreviewItem(
            phoneLevel,
            R.drawable.rounded_mobile_24,
            statusIcon(phoneLevel, phoneCharging, phonePausedByLimit)
        )
    )

    // -1 means no stored Mac level; the Mac ring appears only when a level is stored and both
    // AirSync flags are true.
    val macBattery = prefs.getInt("mac_battery_level", -1)
    if (prefs.getBoolean("airsync_connection_enabled") && prefs.getBoolean("airsync_mac_connected") && macBattery != -1) {
        val macCharging = prefs.getBoolean("mac_battery_is_charging")
        keyed.add(
            "__mac" to PreviewItem(
                macBattery,
                R.drawable.rounded_laptop_mac_24,
                statusIcon(macBattery, macCharging)
            )
        )
    }

    if (prefs.isBluetoothDevicesEnabled()) {
        val json = prefs.getString("bluetooth_devices_battery")
        // A missing, empty or unparsable JSON value yields no Bluetooth entries, and the phone and
        // Mac entries stay in place.
        val deviceList = try {
            if (!json.isNullOrEmpty()) {
                val gson = Gson()
                gson.fromJson(json, Array<BluetoothBatteryUtils.BluetoothDeviceBattery>::class.java).toList()
            } else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        deviceList.forEach { device ->
            if (device.hasParts && prefs.isBatterySeparateChannelsEnabled()) {
                // With separate channels on, an earbud device yields up to three rings, one per
                // non-null part, all keyed by the same device address.
                device.left?.let {
                    keyed.add(
                        device.address to PreviewItem(
                            it,
                            R.drawable.rounded_earbud_left_24,
                            statusIcon(it, false)
                        )
                    )
                }
                device.right?.let {
                    keyed.add(
                        device.address to PreviewItem(
                            it,
                            R.drawable.rounded_earbud_right_24,
                            statusIcon(it, false)
                        )
                    )
                }
                device.case?.let {
                    keyed.add(
                        device.address to PreviewItem(
                            it,
                            R.drawable.rounded_earbud_case_24,
                            statusIcon(it, false)
                        )
                    )
                }
            } else {
                // Otherwise the device gets one ring with its overall level and an icon from
                // BluetoothDeviceIcons. Bluetooth entries are always passed as not charging, so
                // they show only the alert badge or none.
                keyed.add(
                    device.address to PreviewItem(
                        device.level,
                        BluetoothDeviceIcons.resolve(context, device.address, device.name),
                        statusIcon(device.level, false)
                    )
                )
            }
        }
    }

    // Apply the user-defined order by key
    val sorted = BluetoothDeviceOrder.apply(context, keyed) { it.first }
    // Keys are dropped after ordering; for example, max 4 with six entries keeps the first four in
    // the user's order.
    return sorted.map { it.second }.take(max)
}
