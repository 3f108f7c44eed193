/*
 * The base of the app's Quick Settings tiles. A subclass says what its tile shows (label,
 * subtitle, icon, state), whether the app holds what the tile needs, and what a click does; this
 * class draws the tile whenever the panel starts listening and runs the click only while the
 * permission is held. Without it the tile shows as unavailable and a click changes nothing.
 * After a click the QS-tiles widget's receiver is asked to redraw the widgets.
 * The QS-tiles widget runs the same tiles outside the panel (QsTileRegistry), where there is no
 * tile to draw, so updateTile then does nothing.
 */
package com.qualario.essentials.services.tiles

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.qualario.essentials.services.widgets.QsTilesWidgetReceiver

abstract class BaseTileService : TileService() {

    abstract val tileLabel: String

    abstract val tileSubtitle: String

    abstract val tileIcon: Icon

    /** One of Tile.STATE_ACTIVE and Tile.STATE_INACTIVE. */
    abstract val tileState: Int

    abstract fun hasFeaturePermission(): Boolean

    /** Runs the tile's action; called only while [hasFeaturePermission] holds. */
    abstract fun onTileClick()

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (hasFeaturePermission()) onTileClick() else updateTile()
        // The QS-tiles widget shows this tile too: its receiver redraws it.
        sendBroadcast(Intent(this, QsTilesWidgetReceiver::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
    }

    /** Draws the tile from the subclass's values; nothing while no tile is bound. */
    fun updateTile() {
        val tile = qsTile ?: return
        tile.label = tileLabel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = tileSubtitle
        tile.icon = tileIcon
        tile.state = if (hasFeaturePermission()) tileState else Tile.STATE_UNAVAILABLE
        tile.updateTile()
    }

    fun getGlobalInt(name: String, def: Int): Int = Settings.Global.getInt(contentResolver, name, def)

    /** Writes a global setting; needs WRITE_SECURE_SETTINGS, which [hasFeaturePermission] checks. */
    fun putGlobalInt(name: String, value: Int) {
        Settings.Global.putInt(contentResolver, name, value)
    }

    /**
     * Gives a tile created outside the system's binding (by QsTileRegistry) the app's context, so
     * that its values and its click can be read and run.
     */
    internal fun attachContext(context: Context) = attachBaseContext(context)
}
