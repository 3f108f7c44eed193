/*
 * A tap on the island or on one of its compact cells ([target] is the cell's item key; empty for
 * the island as a whole). When the host takes the tap, it plays a tap; when it refuses (nothing to
 * open), the island wiggles sideways with a wiggle haptic.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun handleTap(
    actions: IslandActions,
    context: Context,
    scope: CoroutineScope,
    density: Density,
    wiggle: Animatable<Float, AnimationVector1D>,
    target: String = ""
) {
    if (actions.onTap(target)) {
        IslandHaptics.tap(context)
        return
    }
    IslandHaptics.wiggle(context)
    val amp = with(density) { 4.dp.toPx() }
    scope.launch {
        wiggle.animateTo(0f, keyframes {
            durationMillis = 280
            amp at 50
            -amp at 120
            amp / 2 at 190
            0f at 280
        })
    }
}
