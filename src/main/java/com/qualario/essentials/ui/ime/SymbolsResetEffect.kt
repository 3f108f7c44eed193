/*
 * Reads three Compose state flags and, when all of them line up, switches isSymbols off; it never
 * turns symbols on.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The flags are read once per call and none of them is reset here.
 */
internal suspend fun symbolsResetEffect(
    isPressedSym: State<Boolean>,
    isWordJumpPerformed: MutableState<Boolean>,
    wasSymOffAtDown: MutableState<Boolean>,
    isSymbols: MutableState<Boolean>,
) {
    // Turn symbols off again once the sym key is released after a word jump that began with symbols off
    if (!isPressedSym.value && isWordJumpPerformed.value && wasSymOffAtDown.value) {
        isSymbols.value = false
    }
}
