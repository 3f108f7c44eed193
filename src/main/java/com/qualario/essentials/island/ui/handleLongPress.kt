/*
 * A long press on the island or on one of its compact cells ([target] is the cell's item key;
 * empty for the focused item). In the compact stage it marks compactLongPressed, so the press's
 * own release feedback stands down, then plays a commit and hands the press to the host.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.state.IslandUiState

fun handleLongPress(
    actions: IslandActions,
    context: Context,
    currentState: State<IslandUiState>,
    compactLongPressed: MutableState<Boolean>,
    target: String = ""
) {
    val state = currentState.value
    if (state.stage == IslandStage.Compact) compactLongPressed.value = true
    IslandHaptics.commit(context)
    actions.onLongPress(target.ifEmpty { state.focusedKey ?: state.arrangement.visibleItems.firstOrNull().orEmpty() })
}
