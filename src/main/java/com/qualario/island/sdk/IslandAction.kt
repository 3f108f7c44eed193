package com.qualario.island.sdk

/**
 * Action bound to an interaction point. [type] is one of the [IslandActionType]
 * values; [target] is optional.
 */
data class IslandAction(
    val type: String = IslandActionType.NONE,
    val target: String? = null
)
