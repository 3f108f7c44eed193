/*
 * Draws a remote bitmap as a square Compose image and maps the tone string to a theme tint, or to
 * no tint. Decoding happens before this call; the composable only wraps the bitmap and applies a
 * color filter.
 */
package com.qualario.essentials.island.remote

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.ui.components.islandAccent

/**
 * Renders an already-decoded remote [bitmap] at [size], optionally tinted with a named [tone].
 */
@Composable
fun RemoteIcon(
    bitmap: Bitmap?, // Decoded icon bitmap; null renders nothing.
    tone: String,    // Named tone token tinting the icon: "accent", "alert", anything else keeps the bitmap's own colors.
    size: Dp = 18.dp, // Square size of the icon.
) {
    // A null bitmap emits nothing, so the size modifier is never applied and the icon takes up no
    // space.
    if (bitmap == null) return
    val tint: Color? = when (tone) {
        "accent" -> islandAccent()
        "alert" -> MaterialTheme.colorScheme.error
        else -> null
    }
    // Keyed on the bitmap instance, so the ImageBitmap wrapper is rebuilt only when a different
    // bitmap arrives, not on every recomposition.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    Image(
        bitmap = image,
        contentDescription = null,
        modifier = Modifier.size(size),
        colorFilter = tint?.let { ColorFilter.tint(it) },
    )
}
