/*
 * Answers which kind of phone the app runs on and what state it is in. Which kind comes from the
 * build fields alone (no Context): a Google device is one whose manufacturer or brand is Google
 * (the Pixels); torch-restricted and Hilight devices are looked up by manufacturer in the two sets
 * below, both empty until the devices are confirmed. isPowerSaveMode reports whether Battery Saver
 * is on, so costly visual effects (blur) can be skipped while it is.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.annotation.VisibleForTesting

object DeviceUtils {
    /** Manufacturers, lower case, whose phones do not let apps drive the flashlight. */
    private val torchRestrictedManufacturers: Set<String> = emptySet()

    /**
     * Manufacturers, lower case, whose phones have the Hilight lights. Empty until the devices are
     * confirmed; tests name a manufacturer here to stand for such a phone.
     */
    @VisibleForTesting
    internal var hilightManufacturers: Set<String> = emptySet()

    fun isGoogleDevice(): Boolean =
        Build.MANUFACTURER.equals("Google", ignoreCase = true) || Build.BRAND.equals("google", ignoreCase = true)

    fun isTorchRestrictedDevice(): Boolean = Build.MANUFACTURER.lowercase() in torchRestrictedManufacturers

    fun isHilightDevice(): Boolean = Build.MANUFACTURER.lowercase() in hilightManufacturers

    /** True while Battery Saver is on; false when it is off or the power service is unavailable. */
    fun isPowerSaveMode(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
}
