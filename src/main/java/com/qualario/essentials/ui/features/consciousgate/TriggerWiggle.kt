/*
 * The "not yet" shake of the gate's hold button: a key-press haptic, then a short sideways
 * wiggle of the given offset that settles back at 0.
 */
package com.qualario.essentials.ui.features.consciousgate

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.qualario.essentials.utils.HapticUtil

internal suspend fun View.triggerWiggle(offsetX: Animatable<Float, AnimationVector1D>) {
    HapticUtil.performVirtualKeyHaptic(this)
    for (x in listOf(18f, -14f, 10f, -6f, 0f)) {
        offsetX.animateTo(x, tween(durationMillis = 45))
    }
}
