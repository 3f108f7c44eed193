/*
 * Suspends while driving the shared collapse Animatable to 0 with the settle spec; a later
 * animateTo on it interrupts this one.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Animates the collapse value back to 0 with the settle motion.
class CollapseAnimation(
    private val collapse: Animatable<Float, AnimationVector1D>,
) {
    suspend operator fun invoke() {
        collapse.animateTo(0f, IslandMotion.settle())
    }
}
