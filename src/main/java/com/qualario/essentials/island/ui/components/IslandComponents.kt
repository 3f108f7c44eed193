/*
 * Supplies chip ink and icon colours to island content through static composition locals, so
 * descendant composables read them without parameters.
 */
package com.qualario.essentials.island.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Chip ink colour; null when none is provided.
val LocalIslandChipInk = staticCompositionLocalOf<Color?> {
    null
}

// Icon colour for the island's content; null when none is provided.
val LocalIslandIconColor = staticCompositionLocalOf<Color?> {
    null
}
