/*
 * Supplies the signal plugin's island icon as a composable lambda that draws a cell-signal alert
 * drawable, tinted with the island accent, at 18 dp.
 */
package com.qualario.essentials.island.plugins.signal

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

/**
 * The accent colour is read when the lambda is composed, not when this value is created.
 */
internal val icon: @Composable () -> Unit = {
    IslandIcon(R.drawable.rounded_android_cell_dual_5_bar_alert_24, islandAccent(), 18.dp)
}
