/*
 * Immutable snapshot of the island: its stage, its items by key, the computed compact arrangement,
 * the focus and an optional side bubble.
 */
package com.qualario.essentials.island.state

import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.model.SideBubble

data class IslandUiState(
    val stage: IslandStage = IslandStage.Hidden,
    val items: Map<String, IslandItem> = emptyMap(),
    /** The cells on each side of the camera and the keys of the visible items. */
    val arrangement: CompactArrangement = CompactArrangement.empty,
    val focusedKey: String? = null,
    val sideBubble: SideBubble? = null,
    /** The key of the item associated with [sideBubble]. */
    val sideBubbleKey: String? = null,
    /** The shadow that pulses behind the pill when an item peeks. */
    val pulseShadow: PulseShadow = PulseShadow(),
    /** Outlines the pill while the settings screen previews the island. */
    val previewRing: Boolean = false
) {
    /**
     * Looks up focusedKey in items; null when no key is set or when items has no entry for it.
     */
    val focused: IslandItem? get() = focusedKey?.let(items::get)
}
