/*
 * One item on the island, as a plugin publishes it: its key, its rank (lower priority values are
 * shown first), its compact cells, its line and its card, and how the user may handle it. The
 * coordinator keeps the latest item per key; the island's templates draw it.
 */
package com.qualario.essentials.island.model

import androidx.compose.ui.graphics.Color

class IslandItem(
    val key: String,
    val priority: Int = 0,
    val placement: CompactPlacement = CompactPlacement.Dynamic,
    val compact: List<CompactCell> = emptyList(),
    /** The Line stage's content; null means the item has no line and peeks as its card. */
    val line: LineContent? = null,
    val expanded: ExpandedContent? = null,
    /** Tint of the item's chip and of its glow; null takes the island's colour. */
    val accent: Color? = null,
    /** False keeps a sideways swipe from dismissing it. */
    val dismissible: Boolean = true,
    /** Draws the item's compact cells on one chip. */
    val chip: Boolean = false,
    /** The icons queued behind this item; a tap advances to the next. */
    val queue: List<StackIcon>? = null,
    /** False keeps the item out of the compact row while it can still peek or expand. */
    val compactVisible: Boolean = true,
    /** The item's own tap where it has no card to open, and its open action. */
    val onClick: (() -> Unit)? = null,
    /** A tap on the card's header. */
    val onHeaderTap: (() -> Unit)? = null,
    /** Opens the item's app; true when it did. */
    val onOpen: (() -> Boolean)? = null,
    val packageName: String? = null,
    val overrides: InteractionOverrides? = null,
    /** The user's own rank for the item, in place of [priority]. */
    val priorityOverride: Int? = null,
    val priorityGroup: String = key
) {
    /** The rank the island orders by. */
    val effectivePriority: Int get() = priorityOverride ?: priority
}
