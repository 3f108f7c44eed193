/*
 * A suspend helper that reads the view model's auto-detect flag once and, only when it is true,
 * awaits the camera alignment call.
 */
package com.qualario.essentials.ui.features.display

import android.content.Context

import com.qualario.essentials.viewmodels.MainViewModel

/** Re-run camera auto-alignment if the island auto-detect setting is on. */
internal suspend fun alignIslandIfAutoDetect(viewModel: MainViewModel, context: Context) {
    if (viewModel.isIslandAutoDetect.value) viewModel.autoAlignIslandWithCamera(context)
}
