/*
 * Runs one pointer gesture from first touch to release. It drives the shared offset through the
 * snap, delta and animate helpers, each launched on coroutineScope, so pointer handling never
 * waits on the offset updates.
 */
package com.qualario.essentials.island.plugins.brief

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandHaptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Horizontal swipe-back gesture: a rightward drag moves the shared [offset] and
 * keeps [scope] alive. On release past [backThreshold] it plays a haptic and
 * calls [onBack]; otherwise [offset] animates back to zero.
 */
internal suspend fun AwaitPointerEventScope.handleSwipeBackGesture(
    scope: IslandExpandedScope,
    offset: Animatable<Float, AnimationVector1D>,
    backThreshold: Float,
    context: Context,
    onBack: () -> Unit,
    coroutineScope: CoroutineScope,
) {
    // Setting requireUnconsumed to false lets the gesture start even when another handler already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Returns the change that crossed horizontal touch slop, or null on cancellation. When the
    // callback leaves a leftward change unconsumed, slop detection keeps waiting instead of
    // succeeding.
    val slop = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
        // Rightward-only: a leftward grab is not the back gesture.
        if (over > 0f) {
            change.consume()
            coroutineScope.launch { snapOffsetTo(offset, over) }
        }
    }
    // A null result means the touch ended or was taken elsewhere, so the offset is left as it is.
    if (slop != null) {
        scope.keepAlive()
        // Returns true only when the pointer lifts normally and false when the drag is cancelled,
        // so a cancelled drag never triggers back.
        val completed =
            horizontalDrag(slop.id) { change ->
                val dx = change.positionChange().x
                change.consume()
                coroutineScope.launch { applySwipeDelta(offset, dx) }
            }
        // With a threshold of 120, a release at offset 150 goes back, while a release at 80
        // springs back to zero.
        if (completed && offset.value > backThreshold) {
            IslandHaptics.commit(context)
            onBack()
        } else {
            coroutineScope.launch { animateOffsetToZero(offset) }
        }
    }
}
