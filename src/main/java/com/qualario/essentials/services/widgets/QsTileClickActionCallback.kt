/*
 * Runs a QS-tiles widget cell's tap: the click of the tile whose service class name the cell
 * passes under SERVICE_CLASS_KEY, exactly as the tile in the panel runs it (so a tile without its
 * permission changes nothing). Then the widget is redrawn and the panel is asked to re-read the
 * tile.
 */
package com.qualario.essentials.services.widgets

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.qualario.essentials.services.tiles.QsTileRegistry

class QsTileClickActionCallback : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val className = parameters[SERVICE_CLASS_KEY] ?: return
        val tile = QsTileRegistry.tileService(context, className) ?: return
        tile.onClick()
        QsTilesWidget().update(context, glanceId)
        TileService.requestListeningState(context, ComponentName(context, className))
    }

    companion object {
        val SERVICE_CLASS_KEY = ActionParameters.Key<String>("service_class")
    }
}
