/*
 * Stages the given photo as tomorrow's wallpaper through the repository, then clears the
 * committing flag and reports the outcome with a toast. The shared staged state is updated only
 * when staging succeeded.
 */
package com.qualario.essentials.ui.features.wallpaper

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.qualario.essentials.R
import com.qualario.essentials.data.repository.WallpaperStagingRepository
import com.qualario.essentials.domain.model.WallpaperInfo

suspend fun commitStagedWallpaper(stagingRepository: WallpaperStagingRepository, currentPhoto: WallpaperInfo, context: Context, isCommitting: MutableState<Boolean>, stagedInfo: MutableState<WallpaperInfo?>) {
    val success = stagingRepository.stageTomorrowWallpaper(currentPhoto)
    // Cleared on both outcomes, so the caller's busy indicator always stops.
    isCommitting.value = false
    if (success) {
        stagedInfo.value = currentPhoto
        Toast.makeText(context, R.string.wallpaper_staging_staged_success, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Failed to commit. Ensure GitHub token is connected in Settings.", Toast.LENGTH_LONG).show()
    }
}
