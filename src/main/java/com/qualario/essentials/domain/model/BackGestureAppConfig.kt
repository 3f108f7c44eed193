/*
 * The back gesture sensitivity one app asks for: a scale for each screen edge (0 turns the gesture
 * off on that edge, 1 is the system's normal width).
 */
package com.qualario.essentials.domain.model

data class BackGestureAppConfig(
    val packageName: String,
    val leftScale: Float = 1f,
    val rightScale: Float = 1f
)
