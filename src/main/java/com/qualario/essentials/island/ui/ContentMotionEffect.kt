/*
 * Animates content motion back to 0, with a spring when expanding and a collapse float spec
 * otherwise.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class ContentMotionEffect(val contentMotion: Animatable<Float, AnimationVector1D>, val expanding: Boolean) {
    suspend operator fun invoke() {
        contentMotion.animateTo(
            0f,
            if (expanding) IslandMotion.contentSpring() else IslandMotion.collapseFloat()
        )
    }
}
