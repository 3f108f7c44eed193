/*
 * Lists the apps that offer home-screen widgets, each with its label, icon and widgets, sorted by
 * label, for the widget stack's picker. The stack's own widget is left out (a stack can't hold
 * itself). Runs on the IO dispatcher.
 */
package com.qualario.essentials.ui.features.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.qualario.essentials.services.widgets.WidgetStackWidgetReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWidgetApps(context: Context): List<WidgetApp> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    val stack = ComponentName(context, WidgetStackWidgetReceiver::class.java)
    AppWidgetManager.getInstance(context).installedProviders
        .filter { it.provider != stack }
        .groupBy { it.provider.packageName }
        .map { (pkg, widgets) ->
            val appInfo = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
            WidgetApp(
                label = appInfo?.let { pm.getApplicationLabel(it).toString() } ?: pkg,
                icon = appInfo?.let { runCatching { pm.getApplicationIcon(it).toBitmap(96, 96).asImageBitmap() }.getOrNull() },
                widgets = widgets
            )
        }
        .sortedBy { it.label.lowercase() }
}
