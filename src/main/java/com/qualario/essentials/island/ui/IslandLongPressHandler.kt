/*
 * Wraps handleLongPress as a (String) -> Unit callback. It binds actions, context, the current
 * island state and the compactLongPressed flag, so callers pass only the pressed target.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualario.essentials.island.state.IslandUiState

internal class IslandLongPressHandler(
    private val actions: IslandActions,
    private val context: Context,
    private val currentState: State<IslandUiState>,
    private val compactLongPressed: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(target: String) {
        handleLongPress(actions, context, currentState, compactLongPressed, target)
    }
}
