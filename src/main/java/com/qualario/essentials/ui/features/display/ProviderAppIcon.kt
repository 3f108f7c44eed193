/*
 * Loads an installed app's icon once per package name and returns either a drawing lambda or null,
 * so a caller can leave out the icon slot when the lookup fails.
 */
package com.qualario.essentials.ui.features.display

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

/** A composable drawing the app's icon for [packageName], or null if the icon can't be loaded. */
@Composable
fun ProviderAppIcon(packageName: String): (@Composable () -> Unit)? {
    val context = LocalContext.current
    // Keyed on packageName, so the icon is loaded again only when the package changes.
    val bitmap = remember(packageName) {
        runCatching {
            // Any thrown failure, such as a package that is not installed, becomes null; the icon
            // is rasterized at 96 by 96 pixels.
            context.packageManager.getApplicationIcon(packageName).toBitmap(96, 96).asImageBitmap()
        }.getOrNull()
    }
    return bitmap?.let {
        {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
            )
        }
    }
}
