/*
 * Removes tomorrow's staged wallpaper through the repository, then ends the committing flag and,
 * on success, clears the shared staged state and shows a short toast.
 */
package com.qualario.essentials.ui.features.wallpaper

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.qualario.essentials.R
import com.qualario.essentials.data.repository.WallpaperStagingRepository
import com.qualario.essentials.domain.model.WallpaperInfo

suspend fun clearStagedWallpaper(stagingRepository: WallpaperStagingRepository, context: Context, isCommitting: MutableState<Boolean>, stagedInfo: MutableState<WallpaperInfo?>) {
    // Staging null clears tomorrow's wallpaper
    val success = stagingRepository.stageTomorrowWallpaper(null)
    // Reset before the result is checked, so a failed clear still ends the busy state.
    isCommitting.value = false
    if (success) {
        stagedInfo.value = null
        Toast.makeText(context, R.string.wallpaper_staging_cleared_success, Toast.LENGTH_SHORT).show()
    }
}
