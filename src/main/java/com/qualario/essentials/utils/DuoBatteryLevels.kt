/*
 * Keeps a low and critical battery threshold pair within 1 to 99 with critical below low, and the
 * value just edited wins.
 */
package com.qualario.essentials.utils

/** Clamps battery thresholds so critical stays below low. */
object DuoBatteryLevels {
    const val MIN = 1
    const val MAX = 99

    const val DEFAULT_LOW = 20
    const val DEFAULT_CRITICAL = 10

    fun withLow(low: Int, critical: Int): Pair<Int, Int> {
        val newLow = low.coerceIn(MIN + 1, MAX)
        // Critical gives way, so low 5 with critical 8 returns (5, 4).
        val newCritical = critical.coerceIn(MIN, newLow - 1)
        return newLow to newCritical
    }

    fun withCritical(critical: Int, low: Int): Pair<Int, Int> {
        val newCritical = critical.coerceIn(MIN, MAX - 1)
        // Low is pushed up instead, so critical 30 with low 20 returns (31, 30).
        val newLow = low.coerceIn(newCritical + 1, MAX)
        return newLow to newCritical
    }
}
