/*
 * Questions about the device's current state. isPowerSaveMode reports whether Battery Saver is on,
 * so costly visual effects (blur) can be skipped while it is.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.os.PowerManager

object DeviceUtils {

    /** True while Battery Saver is on; false when it is off or the power service is unavailable. */
    fun isPowerSaveMode(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
}
