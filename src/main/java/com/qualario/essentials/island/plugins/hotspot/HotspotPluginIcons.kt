/*
 * Provides a single Wi-Fi tethering icon, drawn at IslandIcon's default size and tinted with the
 * island accent colour.
 */
package com.qualario.essentials.island.plugins.hotspot

import androidx.compose.runtime.Composable

import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

@Composable
fun WifiTetheringIcon() {
    IslandIcon(R.drawable.rounded_wifi_tethering_24, islandAccent())
}
