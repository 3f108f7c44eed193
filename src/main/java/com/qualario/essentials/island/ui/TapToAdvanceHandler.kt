/*
 * Builds a tap handler that plays tap haptics and then either advances the focused queue or
 * selects the first remembered queued icon.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.state.IslandUiState

/**
 * The state is read when the tap happens, so the latest value is used. When nothing is focused
 * with a queue and the list is empty, the tap only plays haptics.
 */
fun tapToAdvanceHandler(context: Context, actions: IslandActions, currentState: State<IslandUiState>, lastQueuedIcons: MutableState<List<StackIcon>>): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onTap = {
            IslandHaptics.tap(context)
            val s = currentState.value
            if (s.focused?.queue != null) actions.onAdvance()
            else lastQueuedIcons.value.firstOrNull()?.onSelect?.invoke()
        }
    )
}
