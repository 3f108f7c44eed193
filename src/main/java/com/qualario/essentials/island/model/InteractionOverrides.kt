/*
 * An item's own handling of taps: each returns true when it handled the gesture, so the island
 * skips its default (expand, long-press action, collapse).
 */
package com.qualario.essentials.island.model

class InteractionOverrides(
    val onTap: (() -> Boolean)? = null,
    val onLongPress: (() -> Boolean)? = null,
    val onExpandedTap: (() -> Boolean)? = null
)
