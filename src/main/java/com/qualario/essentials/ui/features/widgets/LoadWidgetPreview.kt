/*
 * Loads a bitmap for a widget provider on the IO dispatcher. It uses the scaled preview image and
 * falls back to the provider icon.
 */
package com.qualario.essentials.ui.features.widgets

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

internal suspend fun loadWidgetPreview(
    info: AppWidgetProviderInfo,
    context: Context,
): ImageBitmap? = withContext(Dispatchers.IO) {
    (try {
        val drawable = info.loadPreviewImage(context, 0)
        if (drawable != null) {
            // Drawables with no intrinsic size report negative values, so clamping to 1 keeps the
            // division and bitmap size positive.
            val intrinsic = drawable.intrinsicWidth.coerceAtLeast(1)
            val intrinsicH = drawable.intrinsicHeight.coerceAtLeast(1)
            // Scale down so the longer side is at most 600px, never up
            val maxDim = 600f
            // For example, 1200x800 gives scale 0.5, which yields 600x400. For 300x200 the scale
            // of 2 is capped to 1.
            val scale = (maxDim / max(intrinsic, intrinsicH)).coerceAtMost(1f)
            drawable.toBitmap(
                width = (intrinsic * scale).roundToInt(),
                height = (intrinsicH * scale).roundToInt(),
            ).asImageBitmap()
        } else null
    } catch (e: Exception) {
        // On any failure or missing preview, the icon at screen density is used at 128x128. That
        // may still give null.
        null
    }) ?: info.loadIcon(context, context.resources.displayMetrics.densityDpi)
        ?.toBitmap(128, 128)
        ?.asImageBitmap()
}
