/*
 * Deletes the stored custom always-on-display wallpaper file, clears the saved flag and the
 * observable state, then reloads the current system wallpaper, all on a background coroutine.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.removeCustomAodWallpaper(context: Context) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val file = File(context.filesDir, "custom_aod_wallpaper.png")
            // A missing file is not treated as an error, and the flag is still cleared below.
            if (file.exists()) {
                file.delete()
            }

            settingsRepository.setAodWallpaperCustomImage(false)
            // Ensure UI updates on the main thread
            withContext(Dispatchers.Main) {
                hasAodWallpaperCustomImage.value = false
            }

            // Re-load system wallpaper
            loadCurrentWallpaperBitmap(context)
        } catch (t: Throwable) {
            // Failures from any step, including the reload, are only logged and not rethrown, so
            // earlier steps may already have taken effect.
            Log.e("MainViewModel", "Failed to remove custom AOD wallpaper", t)
        }
    }
}
