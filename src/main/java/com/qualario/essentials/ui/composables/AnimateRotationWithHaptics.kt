/*
 * Springs rotation back to zero, ticking a haptic per major notch crossed, then resets the shared
 * rotation and notch refs.
 */
package com.qualario.essentials.ui.composables

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import com.qualario.essentials.utils.HapticUtil
import kotlin.jvm.internal.Ref

suspend fun animateRotationWithHaptics(
    rotationAnimatable: Animatable<Float, *>,
    currentRotation: Ref.FloatRef,
    lastMajorNotch: Ref.IntRef,
    lastMinorNotch: Ref.IntRef,
    majorStep: Float,
    view: View
) {
    // Damping under 1 overshoots zero, so notches near zero can tick more than once.
    rotationAnimatable.animateTo(
        0f,
        spring(
            dampingRatio = 0.5f,
            stiffness = 200f
        )
    ) {
        // Haptic tick each time the spring passes a major notch
        val majorNotch = kotlin.math.round(value / majorStep).toInt()

        // With majorStep 30, value 44 rounds to notch 1 and 46 to 2, ticking once.
        if (majorNotch != lastMajorNotch.element) {
            HapticUtil.performMediumHaptic(view)
            lastMajorNotch.element = majorNotch
        }
    }
    currentRotation.element = 0f
    lastMajorNotch.element = 0
    lastMinorNotch.element = 0
}
