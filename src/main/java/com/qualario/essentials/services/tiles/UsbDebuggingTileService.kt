/*
 * Quick Settings tile that switches debugging: USB, wireless or both, as the debugging sheet's tap
 * action ("debugging_tile_tap_action") names it, read on every query; an unknown value acts as
 * "both", as the sheet labels it. The tile is active while the debugging it acts on is on (for
 * "both", while either is); a click turns it all off when active, else on, through the sheet's
 * setters. A long press opens the debugging sheet (DebuggingSettingsActivity).
 */
package com.qualario.essentials.services.tiles

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile

import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.activities.isWifiDebuggingEnabled
import com.qualario.essentials.ui.activities.setUsbDebuggingEnabled
import com.qualario.essentials.ui.activities.setWifiDebuggingEnabled
import com.qualario.essentials.utils.HiddenDebuggingUtils
import com.qualario.essentials.utils.PermissionUtils

class UsbDebuggingTileService : BaseTileService() {

    private val tapAction: String
        get() = SettingsRepository(this).getString("debugging_tile_tap_action", "both") ?: "both"

    override val tileLabel: String
        get() = getString(R.string.tile_usb_debugging)

    override val tileSubtitle: String
        get() = if (tileState == Tile.STATE_ACTIVE) getString(R.string.tile_active) else getString(R.string.tile_inactive)

    override val tileIcon: Icon
        get() = Icon.createWithResource(this, R.drawable.usb_debugging_24)

    override val tileState: Int
        get() = if (isOn(tapAction)) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

    /** Whether the debugging that [action] names is on (for "both", either of the two). */
    private fun isOn(action: String): Boolean =
        action != "wireless" && HiddenDebuggingUtils.isUsbDebuggingEnabled(this) ||
            action != "usb" && isWifiDebuggingEnabled(this)

    override fun hasFeaturePermission(): Boolean {
        // Global settings writes need secure-settings permission.
        return PermissionUtils.canWriteSecureSettings(this)
    }

    override fun onTileClick() {
        val action = tapAction
        val enable = !isOn(action)
        if (action != "wireless") setUsbDebuggingEnabled(this, enable)
        if (action != "usb") setWifiDebuggingEnabled(this, enable)
        updateTile()
    }
}
