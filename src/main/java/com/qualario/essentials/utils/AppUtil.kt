/*
 * Reads the installed apps from PackageManager for the app pickers, and turns drawables (app
 * icons) into bitmaps. getInstalledApps does blocking PackageManager and drawing work, so call it
 * off the main thread. On Android 11+ the app sees other apps only if its manifest allows it
 * (QUERY_ALL_PACKAGES or a <queries> entry); otherwise the list holds just the visible ones.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.qualario.essentials.domain.model.NotificationApp

object AppUtil {

    // Picker icons are drawn at this size in pixels (a 40 dp icon at ~2.4x density).
    private const val ICON_SIZE_PX = 96

    /**
     * Every installed app, sorted by label (case-insensitive). This app itself is left out unless
     * [includeSelf] is true. An app whose label or icon cannot be read is skipped.
     */
    fun getInstalledApps(context: Context, includeSelf: Boolean): List<NotificationApp> {
        val pm = context.packageManager
        return pm.getInstalledApplications(0)
            .asSequence()
            .filter { includeSelf || it.packageName != context.packageName }
            .mapNotNull { info -> toApp(pm, info) }
            .sortedBy { it.appName.lowercase() }
            .toList()
    }

    /** The installed apps among [packageNames], in that order; names not installed are skipped. */
    fun getAppsByPackageNames(context: Context, packageNames: List<String>): List<NotificationApp> {
        val pm = context.packageManager
        return packageNames.mapNotNull { name ->
            runCatching { pm.getApplicationInfo(name, 0) }.getOrNull()?.let { toApp(pm, it) }
        }
    }

    /** Null when the app's label or icon cannot be read. */
    private fun toApp(pm: PackageManager, info: ApplicationInfo): NotificationApp? = runCatching {
        NotificationApp(
            packageName = info.packageName,
            appName = pm.getApplicationLabel(info).toString(),
            // Scaled down: an adaptive icon's own size can be ~300 px square.
            icon = pm.getApplicationIcon(info).toBitmap(ICON_SIZE_PX, ICON_SIZE_PX).asImageBitmap(),
            isSystemApp = info.flags and ApplicationInfo.FLAG_SYSTEM != 0,
            isDisabled = !info.enabled
        )
    }.getOrNull()

    /** The app's label, or [packageName] itself when the app isn't installed. */
    fun getAppLabel(context: Context, packageName: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrDefault(packageName)

    /**
     * The drawable as a bitmap. A BitmapDrawable hands back its own bitmap; anything else (adaptive
     * icons, vectors) is drawn into a new ARGB bitmap at its intrinsic size, or 96 px square when
     * it has none (e.g. a plain colour).
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: ICON_SIZE_PX
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: ICON_SIZE_PX
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The image at [uri], decoded at the smallest power-of-two reduction that leaves it at most
     * [reqWidth] x [reqHeight] (an image already within those bounds is decoded whole).
     * Null when the uri can't be read or holds no image.
     */
    fun decodeSampledBitmapFromUri(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sampleSize = 1
        while (bounds.outWidth / sampleSize > reqWidth || bounds.outHeight / sampleSize > reqHeight) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()
}
