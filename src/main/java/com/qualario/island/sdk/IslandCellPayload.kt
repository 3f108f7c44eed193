package com.qualario.island.sdk

/**
 * A grid cell. [key] identifies the cell; [iconId] and [text] are its optional
 * content; [tone] defaults to "accent".
 */
data class IslandCellPayload(
    val key: String = "",
    val iconId: String? = null,
    val text: String? = null,
    val tone: String = "accent",
    val soloOnly: Boolean = false
)
