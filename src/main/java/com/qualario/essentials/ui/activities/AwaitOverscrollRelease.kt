/*
 * Watches pointer events without end and, on each release while the offset is above zero, starts a
 * spring back to zero.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitOverscrollRelease(
    overscrollOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Release) {
            if (overscrollOffset.value > 0f) {
                // Launching keeps this loop receiving events instead of suspending through the
                // animation.
                scope.launch {
                    animateOverscrollBack(overscrollOffset)
                }
            }
        }
    }
}
