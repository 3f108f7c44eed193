/*
 * Shifts the offset instantly by a pan delta with no clamping; for example, (10, 5) plus (3, -2)
 * gives (13, 3).
 */
package com.qualario.essentials.ui.core.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

internal suspend fun panOffset(
    offsetAnim: Animatable<Offset, AnimationVector2D>, panChange: Offset
) {
    offsetAnim.snapTo(offsetAnim.value + panChange)
}
