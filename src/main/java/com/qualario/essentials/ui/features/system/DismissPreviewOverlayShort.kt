/*
 * Waits a shorter fixed time than the other variants, then removes the preview overlay through the
 * view model.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.delay

/**
 * Auto dismiss the preview overlay after a set duration
 */
private suspend fun dismissPreviewOverlay(
    viewModel: MainViewModel,
    context: Context
) {
    delay(2000) // Show for 2 seconds
    // Never reached if the calling coroutine is cancelled during the delay, so removal is then
    // skipped.
    viewModel.removePreviewOverlay(context)
}
