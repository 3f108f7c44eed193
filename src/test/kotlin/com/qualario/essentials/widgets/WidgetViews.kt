/*
 * Test helper: composes a Glance widget once at a given size, as the launcher would draw it, and
 * inflates the RemoteViews, so that tests read the texts the user sees and the intents its taps
 * send. A lazy list's items are in the list's RemoteCollectionItems, which the launcher's list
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

/** The intents the taps in these views fill into their list's template (Glance's list taps). */
fun List<View>.fillInIntents(): List<Intent> {
    val tag = Class.forName("com.android.internal.R\$id").getField("fillInIntent").getInt(null)
    return flatMap { it.allViews() }.mapNotNull { it.getTag(tag) as? Intent }
}

private fun View.allViews(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).allViews() } else listOf(this)

/** The item views of every collection in this RemoteViews and the RemoteViews nested in it. */
private fun RemoteViews.listItems(): List<RemoteViews> {
    val actions = field(RemoteViews::class.java, "mActions").get(this) as? List<*> ?: return emptyList()
    return actions.filterNotNull().flatMap { action ->
        val fields = generateSequence<Class<*>>(action.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        fields.filter { it.name != "this\$0" }.flatMap { f ->
            f.isAccessible = true
            when (val value = f.get(action)) {
                is RemoteViews -> value.listItems().asSequence()
                is RemoteViews.RemoteCollectionItems -> (0 until value.itemCount).map { value.getItemView(it) }.asSequence()
                else -> emptySequence()
            }
        }.toList()
    }
}

private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
