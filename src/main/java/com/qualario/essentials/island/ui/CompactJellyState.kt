/*
 * The compact island's jelly: press squishes it while a finger is down, stretch follows a drag on
 * the compact pill and springs back on release. The root reads both to scale the surface.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.animation.core.VectorConverter

class CompactJellyState {
    /** 0 at rest, 1 fully pressed. */
    val press: Animatable<Float, AnimationVector1D> = Animatable(0f)
    /** Drag stretch in px, x and y. */
    val stretch = Animatable(Offset.Zero, Offset.VectorConverter)

    suspend fun pressDown() {
        press.animateTo(1f, jellySpring)
    }

    suspend fun pressUp() {
        press.animateTo(0f, jellySpring)
    }

    /** Springs the stretch to ([x], [y]); 0, 0 releases it. */
    suspend fun releaseStretch(x: Float, y: Float) {
        stretch.animateTo(Offset(x, y), spring(0.4f, 500f))
    }

    companion object {
        val jellySpring: AnimationSpec<Float> = spring(dampingRatio = 0.45f, stiffness = 700f)
    }
}
