/*
 * Refreshes every placed QsTilesWidget when a broadcast action arrives. Each pass writes the
 * current time into each widget's Glance state under lastUpdateKey and then redraws that widget,
 * and the whole pass runs twice. Any exception is logged and swallowed, so a failed refresh never
 * escapes to the caller.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.delay

internal suspend fun QsTilesWidgetReceiver.updateQsTiles(context: Context, action: String) {
    try {
        val manager = GlanceAppWidgetManager(context)
        if (action == Intent.ACTION_CONFIGURATION_CHANGED) {
            // For a configuration change, this waits half a second before reading the widget ids;
            // every other action refreshes at once.
            delay(500)
        }
        val glanceIds = manager.getGlanceIds(QsTilesWidget::class.java)
        val timestamp = System.currentTimeMillis()

        glanceIds.forEach { glanceId ->
            updateAppWidgetState(context, glanceId) { prefs ->
                prefs[QsTilesWidget.lastUpdateKey] = timestamp
            }
            glanceAppWidget.update(context, glanceId)
        }

        // Refresh a second time with the current widget ids and a newer timestamp
        val updatedGlanceIds = manager.getGlanceIds(QsTilesWidget::class.java)
        // This is read after the first pass has finished, so it is never earlier than timestamp.
        val newTimestamp = System.currentTimeMillis()

        updatedGlanceIds.forEach { glanceId ->
            updateAppWidgetState(context, glanceId) { prefs ->
                prefs[QsTilesWidget.lastUpdateKey] = newTimestamp
            }
            glanceAppWidget.update(context, glanceId)
        }
    } catch (e: Exception) {
        Log.e("QsTilesWidgetReceiver", "Error updating QS tiles widget on broadcast", e)
    }
}
