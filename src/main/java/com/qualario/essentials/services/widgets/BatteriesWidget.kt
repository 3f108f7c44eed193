/*
 * Renders a home-screen widget that shows one battery ring for each power source: the phone, a
 * connected Mac reported through AirSync state, and Bluetooth devices stored as JSON in the
 * widget's Glance preferences. provideGlance reads the widget settings and calls buildItems, which
 * gathers every source into Item records, applies the saved order and trims the list to the device
 * limit. BatteryGrid then fits those items into rows and columns for the widget's exact size, and
 * BatteryRing stacks bitmaps and icons in each cell. Every value is read again from state on each
 * composition, so no state is kept between updates.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import android.os.BatteryManager
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.Image
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import com.google.gson.Gson
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.activities.BatteryDetailsActivity
import com.qualario.essentials.utils.BatteryRingDrawer
import com.qualario.essentials.utils.BluetoothBatteryUtils
import com.qualario.essentials.utils.BluetoothDeviceIcons
import com.qualario.essentials.utils.BluetoothDeviceOrder
import com.qualario.essentials.utils.battery.ChargeLimitUtil

/**
 * Only the Glance state, the system battery service and the settings repository feed the widget,
 * so any change to them appears at the next composition.
 */
class BatteriesWidget : GlanceAppWidget() {

    /**
     * With Exact mode, LocalSize gives the real size of each widget instance, and the grid
     * arithmetic in BatteryGrid depends on that.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme {
                val prefs = currentState<Preferences>()
                val settings = WidgetSettings.from(prefs)
                // The limit is applied after buildItems has sorted the list, so the custom order
                // decides which items remain; with the default of 8, a ninth source is dropped.
                val items = buildItems(context, prefs, settings).take(settings.maxDevices)
                BatteryGrid(
                    items = items,
                    backgroundEnabled = settings.backgroundEnabled,
                    centerItems = settings.centerItems,
                    showPercentage = SettingsRepository(context).isBatteryShowPercentageEnabled()
                )
            }
        }
    }

    /**
     * A single widget entry. key is used for ordering, and all parts of one earbud set share their
     * device address as key; statusIconRes is null when no badge or status should be drawn.
     */
    private class Item(
        val key: String,
        val level: Int,
        @param:DrawableRes val iconRes: Int,
        @param:DrawableRes val statusIconRes: Int? = null
    )

    private data class WidgetSettings(
        val maxDevices: Int,
        val backgroundEnabled: Boolean,
        val centerItems: Boolean
    ) {
        companion object {
            /**
             * Missing keys fall back to defaults: eight devices, background shown, and cells
             * stretched rather than centred.
             */
            fun from(prefs: Preferences) = WidgetSettings(
                maxDevices = prefs[intPreferencesKey("battery_widget_max_devices")] ?: 8,
                backgroundEnabled = prefs[booleanPreferencesKey("battery_widget_background_enabled")]
                    ?: true,
                centerItems = prefs[booleanPreferencesKey("battery_widget_center_items")]
                    ?: false
            )
        }
    }

    private fun buildItems(
        context: Context,
        prefs: Preferences,
        settings: WidgetSettings
    ): List<Item> {
        val items = mutableListOf<Item>()

        // Phone: read directly off BatteryManager
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is used as the ring's percentage without any change.
        val phoneLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val phoneStatus = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
        val phoneCharging = phoneStatus == BatteryManager.BATTERY_STATUS_CHARGING
        // A fixed key that cannot clash with a Bluetooth address, so the saved order can place the
        // phone.
        items += Item(
            key = "__phone",
            level = phoneLevel,
            iconRes = R.drawable.rounded_mobile_24,
            statusIconRes = statusIcon(
                phoneLevel,
                phoneCharging,
                ChargeLimitUtil.isShielded(context, phoneLevel, phoneCharging)
            )
        )

        // Mac (AirSync)
        val airsyncEnabled = prefs[booleanPreferencesKey("airsync_connection_enabled")] ?: false
        val macConnected = prefs[booleanPreferencesKey("airsync_mac_connected")] ?: false
        val macLevel = prefs[intPreferencesKey("mac_battery_level")] ?: -1
        val macCharging = prefs[booleanPreferencesKey("mac_battery_is_charging")] ?: false
        // The Mac is shown only when the feature is on, the Mac is connected and a level was
        // stored, because -1 is the fallback when the level key is absent.
        if (airsyncEnabled && macConnected && macLevel != -1) {
            items += Item(
                key = "__mac",
                level = macLevel,
                iconRes = R.drawable.rounded_laptop_mac_24,
                statusIconRes = statusIcon(macLevel, macCharging)
            )
        }

        // Bluetooth devices
        val btEnabled = prefs[booleanPreferencesKey("show_bluetooth_devices")] ?: false
        val btJson = prefs[stringPreferencesKey("bluetooth_devices_battery")]
        // A blank string or an empty JSON array skips parsing altogether.
        if (btEnabled && !btJson.isNullOrEmpty() && btJson != "[]") {
            val btList = try {
                Gson().fromJson(
                    btJson,
                    Array<BluetoothBatteryUtils.BluetoothDeviceBattery>::class.java
                ).toList()
            } catch (_: Exception) {
                // Malformed JSON produces no Bluetooth entries, so the phone and Mac rings still
                // appear.
                emptyList()
            }
            btList.forEach { btDev ->
                if (btDev.hasParts) {
                    btDev.left?.let { items += Item(btDev.address, it, R.drawable.rounded_earbud_left_24, statusIcon(it, false)) }
                    btDev.right?.let { items += Item(btDev.address, it, R.drawable.rounded_earbud_right_24, statusIcon(it, false)) }
                    btDev.case?.let { items += Item(btDev.address, it, R.drawable.rounded_earbud_case_24, statusIcon(it, false)) }
                } else {
                    // A device without parts uses its overall level and an icon chosen from its
                    // address and name.
                    val iconRes = BluetoothDeviceIcons.resolve(context, btDev.address, btDev.name)
                    items += Item(btDev.address, btDev.level, iconRes, statusIcon(btDev.level, false))
                }
            }
        }

        // Apply the saved custom display order.
        return BluetoothDeviceOrder.apply(context, items) { it.key }
    }

    /**
     * The checks run in priority order, so shield beats charging and charging beats low. For
     * example, level 12 not charging gives the alert icon, level 12 charging gives the bolt, and
     * level 40 not charging gives null.
     */
    private fun statusIcon(level: Int, charging: Boolean, shielded: Boolean = false): Int? = when {
        shielded -> R.drawable.rounded_shield_filled_24
        charging -> R.drawable.rounded_bolt_filled_24
        level <= LOW_LEVEL -> R.drawable.rounded_battery_android_frame_alert_24
        else -> null
    }

    @Composable
    private fun BatteryGrid(
        items: List<Item>,
        backgroundEnabled: Boolean,
        centerItems: Boolean,
        showPercentage: Boolean
    ) {
        val size = LocalSize.current
        // An empty list counts as a single item too, so the wider minimum cell and the extra
        // padding also apply then.
        val singleItem = items.size <= 1

        // Roomier padding for a single item in a wide widget
        val horizontalPadding = if (singleItem && size.width > 120.dp) {
            16.dp
        } else {
            when {
                // Both the widget width and height must reach 100dp before the padding grows to
                // 8dp; a widget that is only wide keeps 4dp.
                size.width >= 100.dp && size.height >= 100.dp -> 8.dp
                size.width >= 100.dp -> 4.dp
                else -> 4.dp
            }
        }
        val itemSpacing = 8.dp

        val minCellWidth = if (singleItem) 120.dp else 72.dp

        // Fits as many minimum-width cells as the width allows, never more than there are items.
        // For example, 200dp / 72dp = 2.77 gives 2 columns for three items.
        val columnsFromWidth = (size.width / minCellWidth).toInt().coerceIn(1, items.size.coerceAtLeast(1))
        // Adds columns when the width-based count would need more than MAX_ROWS rows. For example,
        // 20 items at 150dp wide give 2 from width but (20+7)/8 = 3, so 3 columns. The cap of 10
        // columns lets lists longer than 80 items run past eight rows.
        val columns = maxOf(
            columnsFromWidth,
            (items.size + MAX_ROWS - 1) / MAX_ROWS
        ).coerceIn(1, MAX_COLUMNS)

        val rows = items.chunked(columns)
        // Worked case at 200x100dp with three items: padding 8dp, 2 columns, rows [[a,b],[c]],
        // cellWidth (200-16)/2 = 92dp, cellHeight (100-16)/2 = 42dp.
        val cellWidth = (size.width - horizontalPadding * 2) / columns
        // The coerce keeps an empty list from dividing by zero; with no rows the column draws only
        // its background.
        val cellHeight = (size.height - horizontalPadding * 2) / rows.size.coerceAtLeast(1)

        val backgroundModifier = if (backgroundEnabled) {
            GlanceModifier.background(GlanceTheme.colors.widgetBackground)
        } else {
            GlanceModifier.background(Color.Transparent)
        }

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .then(backgroundModifier)
                .padding(horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each row gets an equal weighted share of the height, and half the item spacing above
            // and below it.
            rows.forEach { rowItems ->
                Row(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .defaultWeight()
                        .padding(vertical = itemSpacing / 2),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    rowItems.forEach { item ->
                        val cellModifier = if (centerItems) {
                            GlanceModifier
                                .fillMaxHeight()
                                .padding(horizontal = itemSpacing / 2)
                        } else {
                            GlanceModifier
                                .defaultWeight()
                                .fillMaxHeight()
                                .padding(horizontal = itemSpacing / 2)
                        }
                        Box(
                            modifier = cellModifier,
                            contentAlignment = Alignment.Center
                        ) {
                            BatteryRing(
                                item = item,
                                cell = minOf(cellWidth - itemSpacing, cellHeight - itemSpacing)
                                    .coerceAtLeast(1.dp),
                                showPercentage = showPercentage
                            )
                        }
                    }
                    if (!centerItems) {
                        // Pad trailing cells in the last row so widths stay aligned
                        val filled = rowItems.size
                        // In the worked case the last row holds one item in two columns, so one
                        // weighted spacer is added.
                        val empty = columns - filled
                        repeat(empty) {
                            Spacer(
                                modifier = GlanceModifier
                                    .defaultWeight()
                                    .fillMaxHeight()
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun BatteryRing(item: Item, cell: Dp, showPercentage: Boolean) {
        val context = LocalContext.current
        val density = context.resources.displayMetrics.density
        // Converts the cell to pixels for the generated bitmaps. For example, 34dp at density 2.75
        // gives 93px; the clamp keeps tiny or huge cells between 64 and 256px.
        val ringPx = (cell.value * density).toInt()
            .coerceIn(MIN_BITMAP_PX, MAX_BITMAP_PX)

        // True whenever something is drawn at the top of the ring, either a percentage or a status
        // badge, and it is passed to both arc drawers.
        val hasStatus = item.statusIconRes != null || showPercentage

        // When overlaying the percentage, carve a matching gap in the
        // track/progress bitmaps so they don't collide with the text.
        val percentGap: Float? = if (showPercentage) {
            // Uses the same condition as chargingStyle below, so the gap is measured for the same
            // label style that drawPercentLayers draws.
            val colorize = item.statusIconRes == R.drawable.rounded_bolt_filled_24 ||
                item.statusIconRes == R.drawable.rounded_shield_filled_24
            BatteryRingDrawer.percentGapDegrees(
                context, ringPx, item.level.toString(), colorize
            )
        } else null

        val primary = GlanceTheme.colors.primary
        val error = GlanceTheme.colors.error
        val onSurface = GlanceTheme.colors.onSurface
        val widgetBg = GlanceTheme.colors.widgetBackground
        val warning = ColorProvider(day = Color(0xFFFFC107), night = Color(0xFFFFD54F))
        val trackTint = ColorProvider(
            day = Color.Black.copy(alpha = 0.1f),
            night = Color.Black.copy(alpha = 0.6f)
        )

        // The ring colour has its own thresholds: 10 or below is error, 11 to 19 is warning, and
        // the rest are primary. This is separate from LOW_LEVEL, which only chooses the alert
        // badge.
        val ringColor = when {
            item.level <= 10 -> error
            item.level < 20 -> warning
            else -> primary
        }

        // Ring and icon paddings scale with the cell, clamped to fixed bounds.
        val ringPad = (cell * 0.10f).coerceIn(2.dp, 12.dp)
        val iconPad = (cell * 0.28f).coerceIn(4.dp, 32.dp)

        // Every ring opens the same details activity with no parameters, whichever device it
        // shows.
        val clickable = actionStartActivity<BatteryDetailsActivity>(actionParametersOf())

        Box(
            modifier = GlanceModifier
                .size(cell)
                .clickable(clickable),
            contentAlignment = Alignment.Center
        ) {
            // A rounded disc in the widget background colour sits under the arcs, inset by
            // ringPad, so the ring has a solid backing even when the widget background is off.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(ringPad)
                    .background(widgetBg)
                    .cornerRadius(100.dp)
            ) {}
            // The progress and track bitmaps come from the same level, size and gap, and differ
            // only in tint: the theme-based ring colour for progress and a faint black for the
            // track.
            Image(
                provider = ImageProvider(
                    BatteryRingDrawer.drawProgressArc(
                        item.level,
                        -1,
                        hasStatus,
                        ringPx,
                        ringPx,
                        percentGap
                    )
                ),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(ringColor)
            )
            Image(
                provider = ImageProvider(
                    BatteryRingDrawer.drawTrackArc(
                        item.level,
                        -1,
                        hasStatus,
                        ringPx,
                        ringPx,
                        percentGap
                    )
                ),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(trackTint)
            )
            // The device icon fills the cell minus iconPad and is tinted with onSurface so it
            // contrasts with the disc.
            Image(
                provider = ImageProvider(item.iconRes),
                contentDescription = null,
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(iconPad),
                colorFilter = ColorFilter.tint(onSurface)
            )
            if (showPercentage) {
                val chargingStyle = item.statusIconRes == R.drawable.rounded_bolt_filled_24 ||
                    item.statusIconRes == R.drawable.rounded_shield_filled_24
                // The overlay bitmaps are rebuilt only when the level, the charging style, the
                // status icon or the pixel size changes.
                val overlay = remember(item.level, chargingStyle, item.statusIconRes, ringPx) {
                    val statusDrawable = if (chargingStyle) {
                        // Only the bolt or shield drawable goes into the overlay; the low-level
                        // alert is left out when percentages are shown.
                        item.statusIconRes?.let {
                            ContextCompat.getDrawable(context, it)
                        }
                    } else {
                        null
                    }

                    BatteryRingDrawer.drawPercentLayers(
                        context,
                        ringPx,
                        item.level.toString(),
                        statusDrawable
                    )
                }

                // Scales the overlay's pixel size back to dp in proportion to the cell. For
                // example, a 31px-high overlay on a 93px ring in a 34dp cell is 34 x 31/93 =
                // 11.33dp high.
                val overlayWidth = cell * (overlay.widthPx.toFloat() / ringPx)
                val overlayHeight = cell * (overlay.heightPx.toFloat() / ringPx)

                val gap = cell * 0.16f
                val topPadding = (gap - (overlayHeight / 2f)).coerceAtLeast(0.dp)

                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(top = topPadding),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Box(
                        modifier = GlanceModifier.size(overlayWidth, overlayHeight),
                        contentAlignment = Alignment.Center
                    ) {
                        // The chip is optional, and when present it takes the ring colour behind
                        // the content.
                        overlay.chip?.let { chip ->
                            Image(
                                provider = ImageProvider(chip),
                                contentDescription = null,
                                modifier = GlanceModifier.fillMaxSize(),
                                colorFilter = ColorFilter.tint(ringColor)
                            )
                        }
                        // In charging style the content is tinted in the background colour so it
                        // shows against the coloured chip; otherwise it uses onSurface.
                        Image(
                            provider = ImageProvider(overlay.content),
                            contentDescription = null,
                            modifier = GlanceModifier.fillMaxSize(),
                            colorFilter = ColorFilter.tint(
                                if (chargingStyle) widgetBg else onSurface
                            )
                        )
                    }
                }
            } else {
                // Without percentages, a round badge in the ring colour at top-centre shows the
                // status icon, and an item with no status gets nothing.
                item.statusIconRes?.let { status ->
                    val badge = (cell * 0.28f).coerceIn(10.dp, 32.dp)
                    Box(
                        modifier = GlanceModifier.fillMaxSize(),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        Box(
                            modifier = GlanceModifier
                                .size(badge)
                                .background(ringColor)
                                .cornerRadius(100.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                provider = ImageProvider(status),
                                contentDescription = null,
                                modifier = GlanceModifier
                                    .fillMaxSize()
                                    .padding((badge * 0.19f).coerceAtLeast(1.dp)),
                                colorFilter = ColorFilter.tint(widgetBg)
                            )
                        }
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * The level at or below which statusIcon returns the alert icon.
         */
        const val LOW_LEVEL = 15
        /**
         * The most rows BatteryGrid aims for before it adds columns, until MAX_COLUMNS is reached.
         */
        const val MAX_ROWS = 8
        const val MAX_COLUMNS = 10

        // Clamp for the drawn bitmap size in pixels.
        const val MIN_BITMAP_PX = 64
        const val MAX_BITMAP_PX = 256
    }
}
