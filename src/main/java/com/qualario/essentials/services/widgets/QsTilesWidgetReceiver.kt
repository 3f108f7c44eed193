/*
 * The QS-tiles widget's receiver. Glance draws the widget on the system's updates; on top of
 * that every broadcast it gets (an update, a configuration change, or the tiles' own update after
 * a click in the panel) stamps and redraws every placed widget through updateQsTiles.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QsTilesWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = QsTilesWidget()

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action ?: return
        val pending: PendingResult? = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                updateQsTiles(context, action)
            } finally {
                pending?.finish()
            }
        }
    }
}
