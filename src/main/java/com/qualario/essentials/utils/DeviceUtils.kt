/*
 * Answers which kind of phone the app runs on, from the build fields alone (no Context). A Google
 * device is one whose manufacturer or brand is Google (the Pixels). Torch-restricted and Hilight
 * devices are looked up by manufacturer in the two sets below; both sets are empty until the
 * devices are confirmed, so today no device is torch-restricted and none has Hilight lights.
 */
package com.qualario.essentials.utils

import android.os.Build

object DeviceUtils {
    /** Manufacturers, lower case, whose phones do not let apps drive the flashlight. */
    private val torchRestrictedManufacturers: Set<String> = emptySet()

    /** Manufacturers, lower case, whose phones have the Hilight lights. */
    private val hilightManufacturers: Set<String> = emptySet()

    fun isGoogleDevice(): Boolean =
        Build.MANUFACTURER.equals("Google", ignoreCase = true) || Build.BRAND.equals("google", ignoreCase = true)

    fun isTorchRestrictedDevice(): Boolean = Build.MANUFACTURER.lowercase() in torchRestrictedManufacturers

    fun isHilightDevice(): Boolean = Build.MANUFACTURER.lowercase() in hilightManufacturers
}
