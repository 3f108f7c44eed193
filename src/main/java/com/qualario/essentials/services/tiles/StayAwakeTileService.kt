/*
 * Quick Settings tile that switches the global stay_on_while_plugged_in setting between 0 and 3,
 * reading the setting on every state query so changes made elsewhere show up.
 */
package com.qualario.essentials.services.tiles

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile

import com.qualario.essentials.R
import com.qualario.essentials.utils.PermissionUtils

class StayAwakeTileService : BaseTileService() {

    override val tileLabel: String
        get() = getString(R.string.tile_stay_awake)

    /**
     * Re-reads the setting through tileState rather than caching it.
     */
    override val tileSubtitle: String
        get() = if (tileState == Tile.STATE_ACTIVE) getString(R.string.tile_active) else getString(R.string.tile_inactive)

    override val tileIcon: Icon
        get() = Icon.createWithResource(this, R.drawable.rounded_av_timer_24)

    override val tileState: Int
        get() {
            // Any non-zero value counts as on, e.g. 2; a click then writes 0.
            val value = getGlobalInt("stay_on_while_plugged_in", 0)
            return if (value > 0) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        }

    override fun hasFeaturePermission(): Boolean {
        // Global settings writes need secure-settings permission.
        return PermissionUtils.canWriteSecureSettings(this)
    }

    override fun onTileClick() {
        val isActive = tileState == Tile.STATE_ACTIVE
        // Toggle: 0 (off) or 3 (AC+USB)
        val newValue = if (isActive) 0 else 3
        putGlobalInt("stay_on_while_plugged_in", newValue)
        updateTile()
    }
}
