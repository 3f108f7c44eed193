/*
 * Applies a new island stage to the shared state: sizeFromStage always takes the stage, and
 * compactSettled ends true only for Compact, after a COLLAPSE_MS delay.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.MutableState
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.delay

suspend fun settleCompactStage(
    stage: IslandStage,
    compactSettled: MutableState<Boolean>,
    sizeFromStage: MutableState<IslandStage>,
) {
    // Cleared first, so any stage other than Compact leaves it false.
    compactSettled.value = false
    // Only the compact stage is marked settled again, once the collapse has had time to finish.
    when {
        // Coming from Hidden, Compact is flagged settled at once and stays flagged through the
        // delay.
        stage == IslandStage.Compact && sizeFromStage.value == IslandStage.Hidden -> {
            compactSettled.value = true
            sizeFromStage.value = stage
            delay(IslandMotion.COLLAPSE_MS.toLong())
            compactSettled.value = true
        }
        stage == IslandStage.Compact -> {
            sizeFromStage.value = stage
            delay(IslandMotion.COLLAPSE_MS.toLong())
            compactSettled.value = true
        }
        else -> sizeFromStage.value = stage
    }
}
