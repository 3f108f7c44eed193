/*
 * Loads an app's icon through the package manager into the given state.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState

suspend fun loadAppIcon(
    appInfo: ResolvedAppInfo,
    context: Context,
    iconState: MutableState<Drawable?>
) {
    iconState.value = appInfo.resolveInfo.loadIcon(context.packageManager)
}
