/*
 * tap and long-press detection for the island whenever it shows any stage except Hidden. Long
 * presses go to handleLongPress with the shared actions, current UI state and compact long-press
 * flag. Taps go to handleTap with the scope, density and wiggle animation.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.state.IslandUiState
import kotlinx.coroutines.CoroutineScope

/** tap and long-press handling for any visible island stage. */
internal suspend fun PointerInputScope.islandTapGestures(
    stage: IslandStage, actions: IslandActions, context: Context,
    currentState: State<IslandUiState>, compactLongPressed: MutableState<Boolean>,
    scope: CoroutineScope, density: Density,
    wiggle: Animatable<Float, AnimationVector1D>,
) {
    // returning before detectTapGestures means a Hidden island installs no tap detector at all.
    if (stage == IslandStage.Hidden) return
    // detectTapGestures suspends for the life of the pointer input and calls one callback per
    // gesture, so a long press does not also fire onTap.
    detectTapGestures(
        onLongPress = { handleLongPress(actions, context, currentState, compactLongPressed) },
        onTap = { handleTap(actions, context, scope, density, wiggle) },
    )
}
