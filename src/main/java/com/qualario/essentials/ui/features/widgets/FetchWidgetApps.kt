/*
 * Loads the widget apps by delegating to loadWidgetApps.
 */
package com.qualario.essentials.ui.features.widgets

import android.content.Context

internal suspend fun fetchWidgetApps(context: Context): List<WidgetApp> =
    loadWidgetApps(context)
