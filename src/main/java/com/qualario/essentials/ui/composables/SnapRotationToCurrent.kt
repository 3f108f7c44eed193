/*
 * Jumps the animatable to the stored rotation without animating, cancelling any running animation.
 */
package com.qualario.essentials.ui.composables

import androidx.compose.animation.core.Animatable
import kotlin.jvm.internal.Ref

suspend fun snapRotationToCurrent(rotationAnimatable: Animatable<Float, *>, currentRotation: Ref.FloatRef) {
    rotationAnimatable.snapTo(currentRotation.element)
}
