package com.qualario.essentials.utils

/**
 * Represents a single point in the battery history.
 */
data class BatteryHistoryPoint(
    val timestamp: Long,
    val level: Int,
    val isPlugged: Boolean
)
