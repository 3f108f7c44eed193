/*
 * The keyboard's haptic taps. Each does nothing when the user has switched keyboard haptics off;
 * strength (0 to 1) picks a softer or a firmer effect.
 */
package com.qualario.essentials.ui.ime

import android.view.HapticFeedbackConstants
import android.view.View

fun performHaptic(isHapticsEnabled: Boolean, view: View, strength: Float) {
    if (!isHapticsEnabled) return
    view.performHapticFeedback(
        if (strength < 0.5f) HapticFeedbackConstants.CLOCK_TICK else HapticFeedbackConstants.KEYBOARD_TAP
    )
}

fun performLightHaptic(isHapticsEnabled: Boolean, view: View, strength: Float) =
    performHaptic(isHapticsEnabled, view, strength * 0.5f)

fun performScrollHaptic(isHapticsEnabled: Boolean, view: View, strength: Float) {
    if (isHapticsEnabled && strength > 0f) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
}

fun performHeavyHaptic(isHapticsEnabled: Boolean, view: View) {
    if (isHapticsEnabled) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
}
