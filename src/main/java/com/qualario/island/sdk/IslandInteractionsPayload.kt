package com.qualario.island.sdk

/**
 * Item-level actions keyed by interaction point.
 */
data class IslandInteractionsPayload(
    val onTap: IslandAction? = null,
    val onLongPress: IslandAction? = null,
    val onExpandedTap: IslandAction? = null,
    val onOpen: IslandAction? = null
)
