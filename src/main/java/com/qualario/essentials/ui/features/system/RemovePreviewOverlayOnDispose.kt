/*
 * Compose disposal handle that removes the preview overlay once its effect leaves composition.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.qualario.essentials.viewmodels.MainViewModel

class RemovePreviewOverlayOnDispose(private val viewModel: MainViewModel, private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        // Uses the context captured at construction.
        viewModel.removePreviewOverlay(context)
    }

}
