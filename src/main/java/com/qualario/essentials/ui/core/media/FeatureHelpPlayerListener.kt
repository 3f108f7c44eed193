/*
 * Mirrors ExoPlayer callbacks into two Compose states. The ready flag latches true once playback
 * reaches STATE_READY, while the playing flag follows every change.
 */
package com.qualario.essentials.ui.core.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class FeatureHelpPlayerListener(
    private val isMediaReady: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Other states such as buffering or ended never set the ready flag back to false.
        if (playbackState == Player.STATE_READY) {
            isMediaReady.value = true
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying.value = isPlaying
    }
}
