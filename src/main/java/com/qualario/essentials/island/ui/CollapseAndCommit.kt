/*
 * Ends a dismiss gesture by collapsing the island to progress 1, then records whether the collapse
 * finished and calls commit in either case.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.collapseAndCommit(
    dismissOffset: Animatable<Float, AnimationVector1D>,
    collapse: Animatable<Float, AnimationVector1D>,
    commit: () -> Unit,
    dragCommitted: MutableState<Boolean>,
) {
    // Runs as a separate child coroutine so the offset springs back alongside the collapse instead
    // of before it; skipped when already at zero.
    if (dismissOffset.value != 0f) launch { resetDismissOffset(dismissOffset) }

    // An interrupted collapse still commits, but is recorded as not completed.
    val completed = try {
        collapse.animateTo(1f, IslandMotion.collapseProgress())
        true
    } catch (e: CancellationException) {
        false
    }

    // Set before commit so commit can read whether the collapse completed.
    dragCommitted.value = completed
    commit()
}
