/*
 * Loads an app's icon on the IO dispatcher and scales it to a 96x96 Compose bitmap.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

private suspend fun loadHilightAppIcon(
    context: Context,
    packageName: String
): ImageBitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    // Any failure, such as a package that isn't installed, becomes null instead of throwing.
    runCatching {
        context.packageManager.getApplicationIcon(packageName)
            .toBitmap(96, 96)
            .asImageBitmap()
    }.getOrNull()
}
