/*
 * Implements a Compose disposable-effect result that writes the island-preview settings back
 * through the repository when its effect leaves composition.
 */
package com.qualario.essentials.ui.features.display

import androidx.compose.runtime.DisposableEffectResult

import com.qualario.essentials.data.repository.SettingsRepository

/**
 * Clears the island-preview overrides on dispose: turns the preview ring off
 * and resets the preview stage to "auto".
 */
internal class PreviewSettingsReset(private val previewSettings: SettingsRepository) : DisposableEffectResult {
    override fun dispose() {
        previewSettings.setIslandPreviewRingEnabled(false)
        // The ring is switched off before the stage is reset, and both writes run on every
        // dispose, whatever the current values are.
        previewSettings.setIslandPreviewStage("auto")
    }
}
