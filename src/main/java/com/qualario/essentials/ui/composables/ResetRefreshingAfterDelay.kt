/*
 * Lowers both refreshing flags after a short pause.
 */
package com.qualario.essentials.ui.composables

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the refreshing flags after a short delay.
 */
internal suspend fun resetRefreshingAfterDelay(
    isRefreshing: MutableState<Boolean>,
    shouldResetRefreshing: MutableState<Boolean>
) {
    // Waits 200 ms. If the calling coroutine is cancelled during this wait, both flags stay set.
    delay(200)
    isRefreshing.value = false
    shouldResetRefreshing.value = false
}
