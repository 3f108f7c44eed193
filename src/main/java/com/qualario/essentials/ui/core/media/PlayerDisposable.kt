/*
 * Stops and then releases a nullable ExoPlayer when a DisposableEffect leaves composition; with a
 * null player, disposal does nothing.
 */
package com.qualario.essentials.ui.core.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(private val exoPlayer: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.stop()
        exoPlayer?.release()
    }
}
