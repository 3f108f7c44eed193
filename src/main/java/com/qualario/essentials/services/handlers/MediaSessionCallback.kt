/*
 * Relays playback and metadata changes from one media controller to the handler for re-evaluation,
 * and tears the controller down when its session ends.
 */
package com.qualario.essentials.services.handlers

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState

class MediaSessionCallback internal constructor(
    private val handler: DuoOverlayHandler,
    private val controller: MediaController
) : MediaController.Callback() {
    override fun onPlaybackStateChanged(state: PlaybackState?) {
        handler.reEvaluateAndApplyMedia()
    }

    override fun onMetadataChanged(metadata: MediaMetadata?) {
        handler.reEvaluateAndApplyMedia()
    }

    override fun onSessionDestroyed() {
        // Cleanup runs on the handler's main thread and removes the controller from both tracking
        // structures before re-evaluating, so the destroyed session is no longer considered.
        handler.mainHandler.post {
            try {
                controller.unregisterCallback(this)
            } catch (_: Exception) {
            }
            handler.controllerCallbacks.remove(controller.sessionToken)
            handler.monitoredControllers.removeAll { it.sessionToken == controller.sessionToken }
            handler.reEvaluateAndApplyMedia()
        }
    }
}
