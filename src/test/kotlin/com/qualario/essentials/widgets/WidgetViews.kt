/*
 * Test helper: composes a Glance widget once at a given size, as the launcher would draw it, and
 * inflates the RemoteViews, so that tests read the texts the user sees and the intents its taps
 * fill in. A lazy list's items are in the list's RemoteCollectionItems, which the launcher's list
 * inflates one by one; here each item is inflated on its own.
 */
package com.qualario.essentials.widgets

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import kotlinx.coroutines.runBlocking

/** The widget's root view and the views of its list items, as drawn at [size]. */
@OptIn(ExperimentalGlanceApi::class)
fun GlanceAppWidget.render(context: Context, size: DpSize = DpSize(320.dp, 240.dp)): List<View> {
    val views = runBlocking { compose(context, size = size) }
    return (listOf(views) + views.listItems()).map { it.apply(context, FrameLayout(context)) }
}

fun List<View>.texts(): List<String> = flatMap { it.allViews() }.filterIsInstance<TextView>().map { it.text.toString() }

/** The intents the taps in the widget's list items fill into the list's template (Glance's list taps). */
@OptIn(ExperimentalGlanceApi::class)
fun GlanceAppWidget.tapIntents(context: Context, size: DpSize = DpSize(320.dp, 240.dp)): List<Intent> {
    val views = runBlocking { compose(context, size = size) }
    return views.listItems().flatMap { it.withNested() }.flatMap { actionValues(it) }
        .filterIsInstance<RemoteViews.RemoteResponse>()
        .mapNotNull { field(RemoteViews.RemoteResponse::class.java, "mFillIntent").get(it) as? Intent }
}

private fun View.allViews(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).allViews() } else listOf(this)

/** The item views of every collection in this RemoteViews and the RemoteViews nested in it. */
private fun RemoteViews.listItems(): List<RemoteViews> = withNested().flatMap { views ->
    actionValues(views).filterIsInstance<RemoteViews.RemoteCollectionItems>()
        .flatMap { items -> (0 until items.itemCount).map { items.getItemView(it) } }
}

/** This RemoteViews and all those its actions add into it, at any depth. */
private fun RemoteViews.withNested(): List<RemoteViews> =
    listOf(this) + actionValues(this).filterIsInstance<RemoteViews>().flatMap { it.withNested() }

private fun actionValues(views: RemoteViews): List<Any> {
    val actions = field(RemoteViews::class.java, "mActions").get(views) as? List<*> ?: return emptyList()
    return actions.filterNotNull().flatMap { action ->
        generateSequence<Class<*>>(action.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { it.name != "this\$0" && !java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .mapNotNull { f -> f.isAccessible = true; f.get(action) }.toList()
    }
}

private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
