/*
 * The widget host's entry point for the search bar widget: Glance renders PixelSearchbarWidget for
 * each placed instance. On every update it also starts WidgetScraperService, which keeps the
 * mirrored widget or the now-playing track current when the style needs one (and stops otherwise).
 */
package com.qualario.essentials.services.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PixelSearchbarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PixelSearchbarWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The system may refuse a background start; the next update or the settings screen retries.
        runCatching { context.startService(Intent(context, WidgetScraperService::class.java)) }
    }
}
