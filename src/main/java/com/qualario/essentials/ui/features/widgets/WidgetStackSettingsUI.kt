/*
 * The widget stack's screen: a row that asks the launcher to add the stack widget to the home
 * screen, the widgets in the stack (each with its name, a note when the stack can't show it, and
 * a button that takes it out), and a row that opens the picker. A picked widget is bound to the
 * app's widget host: at once where the app may bind widgets, else after the system's bind
 * dialog; a refused binding gives the id back. The ids in [unsupported] get the note.
 */
package com.qualario.essentials.ui.features.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.services.widgets.StackHost
import com.qualario.essentials.services.widgets.WidgetStackWidgetReceiver
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

@Composable
fun WidgetStackSettingsUI(unsupported: Set<Int>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var ids by remember { mutableStateOf(StackHost.stackIds(context)) }
    var picking by remember { mutableStateOf(false) }
    var pendingId by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(ids) { StackHost.attach(context) }
    val bindLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = pendingId ?: return@rememberLauncherForActivityResult
        pendingId = null
        if (result.resultCode == Activity.RESULT_OK) StackHost.add(context, id) else StackHost.host(context).deleteAppWidgetId(id)
        ids = StackHost.stackIds(context)
    }
    val addWidgetLabel = stringResource(R.string.widget_stack_add_widget)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        RoundedCardContainer {
            ListItem(
                headlineContent = `ComposableSingletons$WidgetStackSettingsUIKt`.addToHomeTitle,
                supportingContent = `ComposableSingletons$WidgetStackSettingsUIKt`.addToHomeDescription,
                leadingContent = `ComposableSingletons$WidgetStackSettingsUIKt`.widgetsIcon,
                trailingContent = `ComposableSingletons$WidgetStackSettingsUIKt`.addIcon,
                modifier = Modifier.clickable { pinStackWidget(context) }
            )
        }
        RoundedCardContainer {
            ids.forEach { id ->
                StackedWidgetRow(id, id in unsupported) {
                    StackHost.remove(context, id)
                    ids = StackHost.stackIds(context)
                }
            }
            ListItem(
                headlineContent = { Text(addWidgetLabel) },
                leadingContent = { Icon(painterResource(R.drawable.rounded_add_24), addWidgetLabel) },
                modifier = Modifier.clickable { picking = true }
            )
        }
    }
    if (picking) {
        WidgetPickerSheet(onDismissRequest = { picking = false }, onPick = { app ->
            val info = app.widgets.first()
            val id = StackHost.host(context).allocateAppWidgetId()
            if (AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(id, info.provider)) {
                StackHost.add(context, id)
                ids = StackHost.stackIds(context)
            } else {
                pendingId = id
                bindLauncher.launch(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                )
            }
        })
    }
}

/** A widget in the stack: its name, the unsupported note, and the button that removes it. */
@Composable
private fun StackedWidgetRow(id: Int, isUnsupported: Boolean, onRemove: () -> Unit) {
    val context = LocalContext.current
    val label = AppWidgetManager.getInstance(context).getAppWidgetInfo(id)?.loadLabel(context.packageManager)
        ?: stringResource(R.string.widget_stack_missing_widget)
    val note = stringResource(R.string.widget_stack_unsupported, label)
    val removeLabel = stringResource(R.string.widget_stack_remove)
    val supporting: (@Composable () -> Unit)? = if (isUnsupported) { { Text(note) } } else null
    ListItem(
        headlineContent = { Text(label) },
        supportingContent = supporting,
        trailingContent = {
            IconButton(onClick = onRemove) { Icon(painterResource(R.drawable.rounded_delete_24), removeLabel) }
        }
    )
}

/** Asks the launcher to add the stack widget, where the launcher lets apps do that. */
private fun pinStackWidget(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    if (manager.isRequestPinAppWidgetSupported) {
        manager.requestPinAppWidget(ComponentName(context, WidgetStackWidgetReceiver::class.java), null, null)
    }
}
