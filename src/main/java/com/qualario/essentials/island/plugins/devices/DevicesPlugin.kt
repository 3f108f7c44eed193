/*
 * Renders one device's battery reading as either a glyph or a ring, chosen by the iconStyle flag,
 * and passes the level and label setting to either style unchanged.
 */
package com.qualario.essentials.island.plugins.devices

import androidx.compose.runtime.Composable

import com.qualario.essentials.island.ui.components.BatteryGlyph
import com.qualario.essentials.island.ui.components.BatteryRing
import com.qualario.essentials.island.ui.components.islandAccent

@Composable
private fun DeviceBattery(level: Int, iconStyle: Boolean, showLevel: Boolean, color: androidx.compose.ui.graphics.Color?) {
    if (iconStyle) {
        // A null colour falls back to islandAccent() in both branches.
        BatteryGlyph(level = level, color = color ?: islandAccent(), showLevel = showLevel)
    } else {
        BatteryRing(level = level, color = color ?: islandAccent(), showLevel = showLevel)
    }
}
