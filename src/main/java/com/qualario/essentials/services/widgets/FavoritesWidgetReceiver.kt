/*
 * The favourites widget's receiver: Glance draws FavoritesWidget on the system's updates.
 */
package com.qualario.essentials.services.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class FavoritesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = FavoritesWidget()
}
