package com.qualario.island.sdk

/**
 * Sizing of the expanded view: [heightDp] and whether it is [scrollable].
 */
data class IslandExpandedPayload(
    val heightDp: Int = 0,
    val scrollable: Boolean = false
)
