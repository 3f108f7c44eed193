/*
 * Sends a light haptic once a second for as long as the calling coroutine runs, checking both
 * shared states on every tick.
 */
package com.qualario.essentials.ui.features.consciousgate

import android.view.View
import androidx.compose.runtime.MutableState
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.hapticPulseLoop(
    view: View,
    isHolding: MutableState<Boolean>,
    isActionInvoked: MutableState<Boolean>
) {
    if (!isActive) return
    delay(1000)

    while (true) {
        // Pulse once a second only while not holding and no action has been invoked
        if (!isHolding.value && !isActionInvoked.value) {
            HapticUtil.performLightHaptic(view)
        }

        // The loop ends only on cancellation, either here or when delay throws.
        if (!isActive) break
        delay(1000)
    }
}
