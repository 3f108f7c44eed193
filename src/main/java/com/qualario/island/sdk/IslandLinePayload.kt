package com.qualario.island.sdk

/** The serialized form of an island line. */
data class IslandLinePayload(
    val start: String = "",
    val end: String = "",
    val iconId: String? = null,
    val tone: String = "accent",
)
