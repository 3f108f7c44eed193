package com.qualario.essentials.ui.features.widgets

import android.appwidget.AppWidgetProviderInfo

import androidx.compose.ui.graphics.ImageBitmap

// Data model for an app and the widgets it provides
internal class WidgetApp(
    val label: String,
    val icon: ImageBitmap?,
    val widgets: List<AppWidgetProviderInfo>
)
