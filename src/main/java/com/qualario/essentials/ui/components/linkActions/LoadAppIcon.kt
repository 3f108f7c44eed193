/*
 * Loads an app's icon through the package manager into the given state. loadAppIcon hands the
 * work to loadAppIconOnIo on the IO dispatcher, so the caller's thread never waits on the package
 * manager.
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

fun loadAppIconOnIo(
    appInfo: ResolvedAppInfo,
    context: Context,
    iconState: MutableState<Drawable?>
) {
    iconState.value = appInfo.resolveInfo.loadIcon(context.packageManager)
}
