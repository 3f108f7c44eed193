package com.qualario.island.sdk

/** A complete island state: the set of items plus any brief cards. */
data class IslandPayload(
    val schema: Int = 1,
    val items: List<IslandItemPayload> = emptyList(),
    val briefCards: List<BriefCardPayload> = emptyList(),
)
