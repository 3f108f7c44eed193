/*
 * installs the compact-stage gesture detector. The gesture set and long-press flag are passed as
 * lambdas, so they are read when used rather than fixed once at setup.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.CoroutineScope

/** compact-only gestures, driven by the configured compact gesture set. */
internal suspend fun PointerInputScope.islandCompactGestures(
    stage: IslandStage, jelly: CompactJellyState, scope: CoroutineScope, context: Context,
    actions: IslandActions, compactLongPressed: MutableState<Boolean>,
) {
    // any other stage returns at once, so these gestures run only while compact.
    if (stage != IslandStage.Compact) return
    // compactLongPressed is read at call time through the lambda, so later writes to the flag are
    // seen.
    detectCompactGestures(
        actions = { actions.compactGestures },
        jelly = jelly, scope = scope, context = context,
        compactLongPressed = { compactLongPressed.value },
    )
}
