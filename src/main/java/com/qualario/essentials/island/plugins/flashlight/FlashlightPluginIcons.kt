/*
 * Supplies flashlight icons in two 18 dp variants and one default-size variant, all tinted with
 * the island accent colour, plus a row content that adds nothing.
 */
package com.qualario.essentials.island.plugins.flashlight

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

@Composable
fun FlashlightIconA() {
    IslandIcon(R.drawable.rounded_flashlight_on_24, islandAccent(), 18.dp)
}

@Composable
fun FlashlightIconB() {
    IslandIcon(R.drawable.rounded_flashlight_on_24, islandAccent(), 18.dp)
}

@Composable
fun FlashlightIconSmall() {
    // Omits the size argument, so IslandIcon's default size applies here.
    IslandIcon(R.drawable.rounded_flashlight_on_24, islandAccent())
}

@Composable
fun RowScope.CameraRowContent() {
    // Empty row content
}
