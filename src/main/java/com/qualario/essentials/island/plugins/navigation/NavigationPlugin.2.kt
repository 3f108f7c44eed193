/*
 * Draws the navigation maneuver glyph at the given size in dp. It shows the notification's
 * maneuver bitmap when one is present, and otherwise the round navigation drawable tinted with the
 * island accent.
 */
package com.qualario.essentials.island.plugins.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.NavigationNotificationData
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

@Composable
fun Maneuver(d: NavigationNotificationData, size: Int) {
    // Use the maneuver bitmap when present, otherwise the generic navigation icon.
    if (d.maneuver != null) {
        // Passing the same navigation drawable as fallbackRes keeps the bitmap path's fallback
        // consistent with the else branch.
        IslandBitmap(
            bitmap = d.maneuver,
            size = size.dp,
            fallbackRes = R.drawable.round_navigation_24
        )
    } else {
        IslandIcon(R.drawable.round_navigation_24, islandAccent(), size.dp)
    }
}
