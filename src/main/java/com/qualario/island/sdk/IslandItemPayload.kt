package com.qualario.island.sdk

/** The serialized form of an island item. */
data class IslandItemPayload(
    val key: String = "",
    val compact: List<IslandCellPayload> = emptyList(),
    val priority: Int = 100,
    /** Explicit priority set by the provider. Null means absent. */
    val priorityOverride: Int? = null,
    /** [IslandPlacement.DYNAMIC] or [IslandPlacement.PINNED]. */
    val placement: String = IslandPlacement.DYNAMIC,
    val compactVisible: Boolean = true,
    val line: IslandLinePayload? = null,
    val expanded: IslandExpandedPayload? = null,
    val accent: Int? = null,
    val dismissible: Boolean = false,
    val interactions: IslandInteractionsPayload = IslandInteractionsPayload(),
)
