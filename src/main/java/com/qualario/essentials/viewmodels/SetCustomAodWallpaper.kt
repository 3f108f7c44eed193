/*
 * Imports an image chosen by URI as the custom always-on-display wallpaper: decodes it
 * downsampled, writes it as PNG to app storage, records a version timestamp and the enabled flag,
 * then publishes the bitmap to UI state on the main thread.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.qualario.essentials.utils.AppUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.setCustomAodWallpaper(context: Context, uri: Uri) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val file = File(context.filesDir, "custom_aod_wallpaper.png")

            // Downsample to at most 1440x3200
            val bitmap =
                AppUtil.decodeSampledBitmapFromUri(context, uri, 1440, 3200) ?: return@launch

            // A null decode has already returned by this point, leaving the old file and settings
            // untouched.
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
            }

            settingsRepository.apply {
                // The timestamp changes on every save, so each save stores a distinct version
                // value even though the file name never changes.
                putLong("aod_wallpaper_custom_image_version", System.currentTimeMillis())
                setAodWallpaperCustomImage(true)
            }

            // Ensure UI updates on the main thread
            withContext(Dispatchers.Main) {
                hasAodWallpaperCustomImage.value = true
                currentWallpaperBitmap.value = bitmap
            }
        } catch (t: Throwable) {
            Log.e("MainViewModel", "Failed to save custom AOD wallpaper", t)
        }
    }
}
