/*
 * The app's Quick Settings tiles, in the order the QS-tiles widget and the tiles screen show them,
 * and what each shows now. A tile is looked up by its service's class name: the registry creates
 * that service on the given context and reads its label, subtitle, icon and state, so the widget
 * shows exactly what the tile in the panel shows, and a click runs the tile's own click.
 */
package com.qualario.essentials.services.tiles

import android.content.Context
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import com.qualario.essentials.R
import com.qualario.essentials.domain.registry.QSTileInfo

object QsTileRegistry {

    /** A tile of the app: its service, and the icon and title it shows before it is read. */
    class QsTileEntry(val serviceClass: Class<*>, iconRes: Int, titleRes: Int) : QSTileInfo(titleRes, iconRes)

    val tiles: List<QsTileEntry> = listOf(
        QsTileEntry(SmartPixelsTileService::class.java, R.drawable.rounded_grain_24, R.string.feat_smart_pixels_title),
        QsTileEntry(StayAwakeTileService::class.java, R.drawable.rounded_av_timer_24, R.string.tile_stay_awake),
        QsTileEntry(UsbDebuggingTileService::class.java, R.drawable.usb_debugging_24, R.string.tile_usb_debugging)
    )

    /** The tile service named [className], created on [context]; null for a class that is no tile. */
    fun tileService(context: Context, className: String): BaseTileService? =
        tiles.firstOrNull { it.serviceClass.name == className }?.let { entry ->
            (entry.serviceClass.getDeclaredConstructor().newInstance() as BaseTileService)
                .also { it.attachContext(context.applicationContext ?: context) }
        }

    fun getTileLabel(context: Context, className: String): String =
        tileService(context, className)?.tileLabel.orEmpty()

    /** Active only while the tile's permission is held, as the panel shows it. */
    fun isTileActive(context: Context, className: String): Boolean =
        tileService(context, className)?.let { it.hasFeaturePermission() && it.tileState == Tile.STATE_ACTIVE } == true

    /** The resource of the icon the tile shows now, else [defaultIconRes]. */
    fun getTileIcon(context: Context, className: String, defaultIconRes: Int): Int {
        val icon = tileService(context, className)?.tileIcon ?: return defaultIconRes
        return if (icon.type == Icon.TYPE_RESOURCE) icon.resId else defaultIconRes
    }

    fun getTileSubtitle(context: Context, className: String): String =
        tileService(context, className)?.tileSubtitle.orEmpty()
}
