/*
 * ends a vertical pull on the island. A committed pull plays a haptic, animates collapse to 1,
 * sets dragCommitted and calls onCollapse. A missed pull animates collapse back to 0, and both
 * paths use IslandMotion.release() seeded with the pull velocity.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceIn

internal suspend fun releaseIslandDrag(
    commit: Boolean,
    context: Context,
    collapse: Animatable<Float, AnimationVector1D>,
    pullVelocity: Float,
    actions: IslandActions,
    dragCommitted: MutableState<Boolean>,
) {
    if (commit) {
        IslandHaptics.commit(context)
        // finish the pull with the carried velocity, capped to 0..8
        collapse.animateTo(1f, IslandMotion.release(), pullVelocity.coerceIn(0f, 8f))
        // reached only after animateTo completes; if it is cancelled, neither the flag nor
        // onCollapse happens.
        dragCommitted.value = true
        actions.onCollapse()
    } else collapse.animateTo(0f, IslandMotion.release(), pullVelocity)   // miss snaps back with carried velocity
}
