/*
 * Clears shift once a press that performed a selection has ended, but only if shift was off when
 * that press began.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Turns SHIFT off once the key is no longer pressed after a selection was performed,
 * if shift was off when the press started.
 */
internal suspend fun CoroutineScope.resetShiftAfterSelection(
    isPressed: State<Boolean>,
    isSelectionPerformed: MutableState<Boolean>,
    wasShiftOffAtDown: MutableState<Boolean>,
    shiftState: MutableState<ShiftState>,
) {
    // All three conditions must hold. If the key is still held, no selection happened, or shift
    // was already on at the press, shift is left unchanged.
    if (!isPressed.value && isSelectionPerformed.value && wasShiftOffAtDown.value) {
        shiftState.value = ShiftState.OFF
    }
}
