/*
 * Hands icon loading for a resolved app to loadAppIconOnIo, which fills the given Compose state.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAppIcon(
    appInfo: ResolvedAppInfo,
    context: Context,
    iconState: MutableState<Drawable?>
) = withContext(Dispatchers.IO) {
    loadAppIconOnIo(appInfo, context, iconState)
}
