/*
 * Publishes a wallpaper bitmap as the current one in view model state.
 */
package com.qualario.essentials.viewmodels

import android.graphics.Bitmap

internal suspend fun MainViewModel.setCurrentWallpaperBitmap(bitmap: Bitmap) {
    currentWallpaperBitmap.value = bitmap
}
