/*
 * Defines a private composable lambda that draws the flight drawable as an 18 dp icon in the
 * island accent colour.
 */
package com.qualario.essentials.island.plugins.network

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

internal val islandFlightIcon = @Composable {
    IslandIcon(R.drawable.rounded_flight_24, islandAccent(), 18.dp)
}
