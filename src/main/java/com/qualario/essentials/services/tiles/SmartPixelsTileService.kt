/*
 * Quick Settings tile that toggles the smart_pixels_enabled boolean preference; the subtitle and
 * state both derive from that flag, and a click flips it and then calls updateTile so the tile
 * re-reads it.
 */
package com.qualario.essentials.services.tiles

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile

import com.qualario.essentials.R
import com.qualario.essentials.utils.PermissionUtils

class SmartPixelsTileService : BaseTileService() {

    /**
     * Opened lazily, once the service has a Context.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("essentials_prefs", Context.MODE_PRIVATE)
    }

    override val tileLabel: String
        get() = getString(R.string.feat_smart_pixels_title)

    override val tileSubtitle: String
        get() = if (prefs.getBoolean("smart_pixels_enabled", false)) getString(R.string.on) else getString(R.string.off)

    override val tileIcon: Icon
        get() = Icon.createWithResource(this, R.drawable.rounded_grain_24)

    override val tileState: Int
        get() = if (prefs.getBoolean("smart_pixels_enabled", false)) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

    override fun hasFeaturePermission(): Boolean {
        return PermissionUtils.isAccessibilityServiceEnabled(this)
    }

    override fun onTileClick() {
        val current = prefs.getBoolean("smart_pixels_enabled", false)
        val newState = !current
        // apply saves to disk in the background but updates the in-memory value at once, so
        // updateTile already sees newState.
        prefs.edit().putBoolean("smart_pixels_enabled", newState).apply()

        updateTile()
    }
}
