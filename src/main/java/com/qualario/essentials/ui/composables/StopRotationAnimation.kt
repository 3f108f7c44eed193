/*
 * Halts any running rotation animation, leaving its value where it stopped.
 */
package com.qualario.essentials.ui.composables

import androidx.compose.animation.core.Animatable

suspend fun stopRotationAnimation(rotationAnimatable: Animatable<Float, *>) {
    rotationAnimatable.stop()
}
