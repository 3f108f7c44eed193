/*
 * The brief's compact cell: the upcoming-events glyph in the island's accent, which a tap opens
 * into the brief's pages.
 */
package com.qualario.essentials.island.plugins.brief

import androidx.compose.runtime.Composable
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

@Composable
fun BriefPlaceholder() {
    IslandIcon(R.drawable.rounded_upcoming_24, islandAccent())
}
