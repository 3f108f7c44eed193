/*
 * Suspending helper that removes the preview overlay after a fixed wait.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context

import com.qualario.essentials.viewmodels.MainViewModel

import kotlinx.coroutines.delay

internal suspend fun removePreviewRippleOverlay(viewModel: MainViewModel, context: Context) {
    // Five seconds; if the calling coroutine is cancelled here, removal is skipped.
    delay(5000)
    viewModel.removePreviewOverlay(context)
}
