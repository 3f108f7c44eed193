/*
 * An item's card at the Expanded stage, drawn inside the island with the scope that tells it the
 * island's geometry and lets it collapse or keep the island open.
 */
package com.qualario.essentials.island.model

import androidx.compose.runtime.Composable

fun interface ExpandedContent {
    @Composable
    fun Content(scope: IslandExpandedScope)
}
