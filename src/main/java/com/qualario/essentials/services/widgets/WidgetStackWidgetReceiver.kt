/*
 * The widget stack's receiver: Glance draws WidgetStackWidget on the system's updates. When the
 * last stack widget leaves the home screen, the picked widgets stay in the stack for the next one.
 */
package com.qualario.essentials.services.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WidgetStackWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WidgetStackWidget()
}
