/*
 * One installed app as the app pickers show it: package name, label, a ready-to-draw icon, whether
 * it ships with the system image, and whether the system has disabled it (e.g. frozen). Built by
 * AppUtil.getInstalledApps from PackageManager; a plain value, so two entries for the same package
 * compare equal only if every field matches.
 */
package com.qualario.essentials.domain.model

import androidx.compose.ui.graphics.ImageBitmap

data class NotificationApp(
    val packageName: String,
    val appName: String,
    val icon: ImageBitmap,
    val isSystemApp: Boolean,
    val isDisabled: Boolean
)
