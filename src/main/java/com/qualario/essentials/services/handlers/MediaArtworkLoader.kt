/*
 * Loads artwork or an app icon for one media item, then applies it on the main thread only if that
 * item is still current and playing.
 */
package com.qualario.essentials.services.handlers

import android.media.session.MediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MediaArtworkLoader(
    private val handler: DuoOverlayHandler,
    private val controller: MediaController,
    private val mediaKey: String
) {
    suspend fun load() {
        // The extraction runs on the caller's dispatcher; only the handler state updates below are
        // moved to Main.
        val bitmap = handler.extractMediaArtworkOrAppIcon(controller.metadata, controller)
        withContext(Dispatchers.Main) {
            // Apply the artwork only if the same media is still current and playing
            if (handler.currentMediaKey == mediaKey && handler.isMediaPlaying) {
                handler.currentArtOrIconBitmap = bitmap
                handler.updateMediaProgress()
                handler.checkAndApplyProgressNotificationState()
            }
        }
    }
}
