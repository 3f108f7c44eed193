/*
 * One Hilight light effect: a pattern, a packed ARGB colour and how long it plays.
 */
package com.qualario.essentials.domain.model

data class HilightEffect(
    val pattern: HilightPattern,
    val color: Int,
    val durationMs: Long
)
