/*
 * Springs a drag offset back to rest after a gesture.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/** Animate dragOffsetY back to 0 with a spring. */
internal suspend fun settleDragOffset(dragOffsetY: MutableFloatState) {
    // Starts from the current value and writes each frame into the state, then suspends until the
    // spring settles.
    animate(
        dragOffsetY.floatValue,
        0f,
        animationSpec = spring()
    ) { value, _ -> dragOffsetY.floatValue = value }
}
