/*
 * Turns taps on the island into queue navigation, acting only in the Line stage. The pointer
 * handler installs a tap detector, and its callback reads the latest UI state at tap time. It then
 * plays a tap haptic and either advances the focused item's queue through the actions or selects
 * the first icon from the shared last-queued list.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.state.IslandUiState

// Tap on the line-stage island: advance the focused queue, or select the first queued icon.
class QueueTapHandler(
    private val context: Context,
    private val actions: IslandActions,
    private val currentState: State<IslandUiState>,
    private val lastQueuedIcons: MutableState<List<StackIcon>>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(onTap = ::onTap)
    }

    private fun onTap(@Suppress("UNUSED_PARAMETER") offset: Offset) {
        // The state is read at tap time rather than at construction, so taps in other stages are
        // ignored without reinstalling the handler.
        if (currentState.value.stage != IslandStage.Line) return

        IslandHaptics.tap(context)
        if (currentState.value.focused?.queue != null) {
            actions.onAdvance()
        } else {
            // No queue on the focused item: fall back to the first queued icon.
            lastQueuedIcons.value.firstOrNull()?.onSelect?.invoke()
        }
    }
}
