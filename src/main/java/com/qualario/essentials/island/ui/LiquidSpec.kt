/*
 * Groups the spring and stretch constants for one liquid layer, with two presets.
 */
package com.qualario.essentials.island.ui

/**
 * Per-layer fluid tuning.
 */
data class LiquidSpec(
    // Tracking spring stiffness.
    val stiffness: Float = 420f,
    // Damping ratio of the tracking spring.
    val damping: Float = 0.38f,
    val sizeGain: Float = 0.025f,
    // How much motion stretches the shape; capped at [maxStretch].
    val travelGain: Float = 0.03f,
    val maxStretch: Float = 0.16f,
    val volume: Float = 0.85f,
) {
    companion object {
        val Surface = LiquidSpec()
        /**
         * Stiffer and less damped than Surface, and allowed to stretch further: a cap of 0.22
         * against 0.16.
         */
        val Droplet = LiquidSpec(stiffness = 520f, damping = 0.34f, sizeGain = 0.035f, travelGain = 0.05f, maxStretch = 0.22f)
    }
}
