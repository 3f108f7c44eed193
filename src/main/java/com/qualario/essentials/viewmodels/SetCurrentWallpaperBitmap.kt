/*
 * Replaces the view model's current wallpaper bitmap with the given one.
 */
package com.qualario.essentials.viewmodels

import android.graphics.Bitmap

fun MainViewModel.setCurrentWallpaperBitmap(bitmap: Bitmap) {
    this.currentWallpaperBitmap.value = bitmap
}
