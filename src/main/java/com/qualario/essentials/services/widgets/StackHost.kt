/*
 * Hosts the app widgets picked into the widget stack, the way a launcher hosts widgets: one
 * AppWidgetHost for the app, a host view for each picked widget id, and the latest RemoteViews
 * each widget's app sent, which the stack widget shows. The picked ids are kept in the settings
 * (WIDGET_STACK_IDS, comma-separated, in stack order). A picked widget is unsupported while its
 * app has no widget under that id any more (uninstalled, or the binding was refused) or sends no
 * views to show; the stack widget and the stack's screens say so for it.
 */
package com.qualario.essentials.services.widgets

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.widget.RemoteViews
import androidx.glance.appwidget.updateAll
import com.qualario.essentials.data.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

object StackHost {
    private const val HOST_ID = 0x5354
    private const val WIDGET_STACK_IDS = "widget_stack_ids"

    private var host: AppWidgetHost? = null
    private val hostViews = ConcurrentHashMap<Int, AppWidgetHostView>()
    private val views = ConcurrentHashMap<Int, RemoteViews>()

    /** The picked widget ids that the stack can't show now. */
    val unsupported: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** The app's widget host, listening for the picked widgets' updates from its first use on. */
    fun host(context: Context): AppWidgetHost = synchronized(this) {
        host ?: object : AppWidgetHost(context.applicationContext, HOST_ID) {
            override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?) =
                StackHostView(context)
        }.also {
            it.startListening()
            host = it
        }
    }

    /** The picked widget ids, in stack order. */
    fun stackIds(context: Context): List<Int> =
        SettingsRepository(context).getString(WIDGET_STACK_IDS).orEmpty().split(',').mapNotNull(String::toIntOrNull)

    /** Adds the bound widget [appWidgetId] at the end of the stack and redraws the stack widgets. */
    fun add(context: Context, appWidgetId: Int) {
        save(context, stackIds(context) + appWidgetId)
        attach(context)
    }

    /** Takes [appWidgetId] out of the stack and gives its id back to the system. */
    fun remove(context: Context, appWidgetId: Int) {
        save(context, stackIds(context) - appWidgetId)
        host(context).deleteAppWidgetId(appWidgetId)
        hostViews.remove(appWidgetId)
        views.remove(appWidgetId)
        unsupported.remove(appWidgetId)
        redraw(context)
    }

    /**
     * Makes sure each picked widget has its host view, so that its app's updates arrive, and marks
     * the ids whose widget is gone as unsupported.
     */
    fun attach(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        stackIds(context).forEach { id ->
            val info = manager.getAppWidgetInfo(id)
            if (info == null) {
                unsupported += id
            } else if (!hostViews.containsKey(id)) {
                hostViews[id] = host(context).createView(context.applicationContext, id, info)
                if (!views.containsKey(id)) unsupported += id
            }
        }
    }

    /** The views the widget [appWidgetId] sent last, or null. */
    fun viewsOf(appWidgetId: Int): RemoteViews? = views[appWidgetId]

    /** Keeps the views a picked widget's app sent (none makes it unsupported) and redraws. */
    internal fun onViews(context: Context, appWidgetId: Int, remoteViews: RemoteViews?) {
        if (remoteViews == null) {
            views.remove(appWidgetId)
            unsupported += appWidgetId
        } else {
            views[appWidgetId] = remoteViews
            unsupported -= appWidgetId
        }
        redraw(context)
    }

    private fun save(context: Context, ids: List<Int>) {
        SettingsRepository(context).putString(WIDGET_STACK_IDS, ids.joinToString(","))
        redraw(context)
    }

    private fun redraw(context: Context) {
        CoroutineScope(Dispatchers.Default).launch { WidgetStackWidget().updateAll(context.applicationContext) }
    }

    /** A host view that hands each update of its widget to the stack. */
    private class StackHostView(context: Context) : AppWidgetHostView(context) {
        override fun updateAppWidget(remoteViews: RemoteViews?) {
            onViews(context, appWidgetId, remoteViews)
        }
    }
}
