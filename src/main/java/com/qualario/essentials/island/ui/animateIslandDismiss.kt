/*
 * finishes a horizontal swipe on the focused card. On commit it plays a haptic, throws the card to
 * dir * flyOff at a speed-derived duration, calls onDismiss and snaps the offset back to zero.
 * Otherwise it flings the offset back to zero with the release velocity.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Velocity
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.state.IslandUiState
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlin.math.abs
import kotlin.math.max

/** throws the focused card off in the swipe direction and dismisses it, or flings it back. */
internal suspend fun animateIslandDismiss(
    commit: Boolean, focused: IslandItem?,
    dismissOffset: Animatable<Float, AnimationVector1D>, v: Velocity,
    context: Context, dir: Float, flyOff: Float,
    actions: IslandActions, currentState: State<IslandUiState>,
    dismissCommitted: MutableState<Boolean>,
) {
    if (commit && focused != null) {
        IslandHaptics.commit(context)
        // distance still to travel; e.g. dir 1, flyOff 1000 and offset 400 give 600.
        val remaining = abs(dir * flyOff - dismissOffset.value)
        // a floor of 2500 per second keeps slow releases from producing long throws.
        val speed = max(abs(v.x), 2500f)
        // 600 at 2500 per second is 240 ms, clamped to 200; a nearly finished throw still takes at
        // least 90 ms.
        val throwMs = (remaining / speed * 1000f).toInt().coerceIn(90, 200)
        dismissOffset.animateTo(dir * flyOff, tween(durationMillis = throwMs, easing = LinearEasing))
        // with a queue, the offset is reset only after focus leaves this item or 250 ms pass,
        // whichever comes first.
        if (focused.queue != null) {
            actions.onDismiss()
            // wait, at most 250 ms, until the focus moves off the dismissed item
            withTimeoutOrNull(250) {
                snapshotFlow { currentState.value.focused }
                    .first { it !== focused }
            }
        } else {
            // the flag is set before onDismiss, so it is already true when the dismissal runs.
            dismissCommitted.value = true
            actions.onDismiss()
        }
        // snapTo skips animation, so zero is ready for whatever shows next.
        dismissOffset.snapTo(0f)   // instant reset
    } else {
        // v.x seeds the fling, so the card returns with the swipe's momentum.
        dismissOffset.animateTo(0f, IslandMotion.fling(), v.x)
    }
}
