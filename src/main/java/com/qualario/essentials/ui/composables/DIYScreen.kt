/*
 * The DIY tab: the user's automations, each as an AutomationItem, newest last. A tap edits one in
 * the automation editor; its menu enables or disables it, tests it (runs its actions now: the
 * actions of a trigger automation, the entry actions of a state or app automation), edits,
 * selects or deletes it. While some are selected a bar offers to delete them all or to leave
 * selection. The add button opens NewAutomationSheet (a new automation of a kind, or an import
 * from a JSON file); the GenAI pill turns a description into a draft in the editor.
 */
package com.qualario.essentials.ui.composables

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import com.qualario.essentials.ui.activities.AutomationEditorActivity
import com.qualario.essentials.ui.components.diy.AutomationItem
import com.qualario.essentials.ui.components.genai.GenAIFloatingPill
import com.qualario.essentials.ui.core.sheets.NewAutomationSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The list, the selection bar, the GenAI pill and the add button all share one Box, so the bar and
 * the buttons float over the scrolling list.
 */
@Composable
fun DIYScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository's automation flow is collected as state, so every add, delete, toggle or
    // import recomposes the list.
    val automations by DIYRepository.automations.collectAsState()
    // The selection holds automation ids, not objects, so it stays valid when the repository emits
    // new copies. Selection mode simply means the set is non-empty, so removing the last id ends
    // it.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var showNewSheet by remember { mutableStateOf(false) }
    val selectionMode = selected.isNotEmpty()

    // The document picker hands back null when the user cancels, and then nothing happens.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Opening, reading and importing all run on IO inside runCatching. A null stream
            // (through !!) or anything importAutomations throws becomes a failed result instead of
            // a crash.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The whole file is read into memory and decoded as UTF-8.
                    val text = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                    DIYRepository.importAutomations(text)
                }
            }
            val message = if (result.isSuccess) R.string.diy_import_done else R.string.diy_import_failed
            // The toast must be shown on the main thread, hence the switch back after the IO work.
            withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }

    Box(modifier.fillMaxSize()) {
        // The empty-state text sits under the list in the same Box, and the list is still composed
        // even when empty.
        if (automations.isEmpty()) {
            Text(
                stringResource(R.string.diy_empty),
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // In selection mode the 72dp top padding keeps the first item clear of the overlaid bar.
        // The 160dp bottom padding lets the last items scroll above the pill and the add button.
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = if (selectionMode) 72.dp else 16.dp, bottom = 160.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Items are keyed by id so each row's state follows its automation when others are
            // removed. Deleting also drops the id from the selection, which keeps the count right.
            // Toggle writes the opposite of the enabled value this row was composed with. Test
            // runs the chosen actions in the screen's scope with the application context.
            items(automations, key = { it.id }) { automation ->
                AutomationItem(
                    automation = automation,
                    onClick = { openEditor(context, automation.id) },
                    onDelete = {
                        DIYRepository.deleteAutomation(automation.id)
                        selected = selected - automation.id
                    },
                    onToggle = { DIYRepository.setAutomationEnabled(automation.id, !automation.isEnabled) },
                    onTest = { scope.launch { CombinedActionExecutor.executeAll(context.applicationContext, actionsToTest(automation)) } },
                    selectionMode = selectionMode,
                    selected = automation.id in selected,
                    onSelectedChange = { on -> selected = if (on) selected + automation.id else selected - automation.id }
                )
            }
        }
        // The bar overlays the top of the list only while something is selected.
        if (selectionMode) {
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
                    // Clearing the set ends selection mode at once.
                    IconButton(onClick = { selected = emptySet() }) {
                        Icon(painterResource(R.drawable.rounded_close_24), contentDescription = stringResource(R.string.diy_clear_selection))
                    }
                    // The bar shows how many automations are selected, e.g. "3" after three ticks.
                    Text(stringResource(R.string.diy_selected_count, selected.size), modifier = Modifier.weight(1f))
                    // Each selected id is deleted, then the set is emptied, which hides the bar.
                    IconButton(onClick = {
                        selected.forEach { DIYRepository.deleteAutomation(it) }
                        selected = emptySet()
                    }) {
                        Icon(painterResource(R.drawable.rounded_delete_24), contentDescription = stringResource(R.string.diy_delete_selected))
                    }
                }
            }
        }
        // The pill's JSON draft opens the editor through EXTRA_SUGGESTION. The 88dp end padding
        // leaves room for the add button: 56dp wide plus 16dp padding on each side.
        GenAIFloatingPill(
            onSuggestion = { json ->
                context.startActivity(
                    Intent(context, AutomationEditorActivity::class.java).putExtra(AutomationEditorActivity.EXTRA_SUGGESTION, json)
                )
            },
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 88.dp, bottom = 16.dp).fillMaxWidth()
        )
        // The add button only opens the sheet; the sheet's callbacks choose what happens next.
        FloatingActionButton(
            onClick = { showNewSheet = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) {
            Icon(painterResource(R.drawable.rounded_add_24), contentDescription = stringResource(R.string.diy_new_automation))
        }
    }

    // Every sheet choice closes the sheet before it starts an activity or the picker.
    if (showNewSheet) {
        // The chosen type reaches the editor as its enum name. The import picker accepts JSON,
        // plain text and octet-stream, so exported files saved under any of these types can be
        // picked.
        NewAutomationSheet(
            onDismissRequest = { showNewSheet = false },
            onTypeSelected = { type ->
                showNewSheet = false
                context.startActivity(
                    Intent(context, AutomationEditorActivity::class.java).putExtra(AutomationEditorActivity.EXTRA_AUTOMATION_TYPE, type.name)
                )
            },
            onImport = {
                showNewSheet = false
                importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            }
        )
    }
}

/**
 * The editor gets only the automation's id and loads the automation itself.
 */
private fun openEditor(context: Context, id: String) {
    context.startActivity(Intent(context, AutomationEditorActivity::class.java).putExtra(AutomationEditorActivity.EXTRA_AUTOMATION_ID, id))
}

/** What a test run runs: the one list of a trigger or shortcut, the entry list of a state or app. */
private fun actionsToTest(automation: Automation) = when (automation.type) {
    // STATE and APP automations test their entry actions; every other type tests actionList.
    Automation.Type.STATE, Automation.Type.APP -> automation.entryActionList
    else -> automation.actionList
}
