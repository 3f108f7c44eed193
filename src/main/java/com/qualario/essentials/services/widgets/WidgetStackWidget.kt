/*
 * The widget stack: the app widgets picked into the stack (StackHost), one a page, in a list that
 * scrolls from one to the next. A widget shows the views its app sent last; one the stack can't
 * show (its app is gone or sent nothing) gets a line saying so under its name. An empty stack
 * says how to fill it and opens the stack's screen when tapped.
 */
package com.qualario.essentials.services.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.qualario.essentials.R
import com.qualario.essentials.ui.activities.WidgetStackConfigureActivity

class WidgetStackWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        StackHost.attach(context)
        provideContent {
            GlanceTheme {
                Content(context)
            }
        }
    }

    /** Reads the stack on each composition, so that every update shows its current state. */
    @Composable
    private fun Content(context: Context) {
        val ids = StackHost.stackIds(context)
        val modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(24.dp)
            .background(GlanceTheme.colors.background)
        if (ids.isEmpty()) {
            val open = Intent(context, WidgetStackConfigureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Box(modifier = modifier.padding(16.dp).clickable(actionStartActivity(open)), contentAlignment = Alignment.Center) {
                Message(context.getString(R.string.widget_stack_empty))
            }
            return
        }
        val pageHeight = LocalSize.current.height
        val manager = AppWidgetManager.getInstance(context)
        LazyColumn(modifier = modifier) {
            items(ids.size) { index ->
                val id = ids[index]
                val views = StackHost.viewsOf(id)
                if (views != null && id !in StackHost.unsupported) {
                    AndroidRemoteViews(views, GlanceModifier.fillMaxWidth().height(pageHeight))
                } else {
                    val label = manager.getAppWidgetInfo(id)?.loadLabel(context.packageManager)
                        ?: context.getString(R.string.widget_stack_missing_widget)
                    Box(GlanceModifier.fillMaxWidth().height(pageHeight).padding(16.dp), Alignment.Center) {
                        Message(context.getString(R.string.widget_stack_unsupported, label))
                    }
                }
            }
        }
    }

    @Composable
    private fun Message(text: String) {
        Text(
            text = text,
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 14.sp, textAlign = TextAlign.Center)
        )
    }
}
