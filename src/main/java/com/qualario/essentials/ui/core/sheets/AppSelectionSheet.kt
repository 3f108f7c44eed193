/*
 * A bottom sheet for switching a feature on or off per app. It loads the installed apps (system
 * apps only when showSystemApps is true, never this app itself) and the feature's saved selection
 * side by side, then lists the apps with a switch each: apps switched on first, then the rest, each
 * part by name. The order is fixed when loading ends, so rows do not jump while being toggled. A
 * search field filters on name or package name.
 *
 * Each toggle updates the sheet at once and, when given, goes straight to updateAppEnabled. Closing
 * the sheet (the save button, a swipe, back, a tap outside) first hands the whole selection to
 * saveSelectedApps and then calls onDismissRequest. The saved list keeps every entry that was
 * loaded (with its current state, also for apps not listed now) and adds the apps newly switched on.
 * If the selection never finished loading nothing is saved, so a slow load cannot wipe it.
 *
 * Apps the system has disabled (e.g. frozen) are listed only when they are switched on, or when the
 * user turns on the "show disabled apps" switch, which the sheet offers when showDisabledToggle is
 * true.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @param loadSelectedApps reads the saved selection; runs once when the sheet opens.
 * @param saveSelectedApps stores the selection; runs once when the sheet closes.
 * @param updateAppEnabled called on every toggle with the package and its new state, for features
 *   that store each change at once.
 * @param showDisabledToggle offer a switch that lists the apps the system has disabled.
 * @param showSystemApps also list apps that ship with the system image.
 * @param context the context handed to the three callbacks.
 */
@Composable
fun AppSelectionSheet(
    onDismissRequest: () -> Unit,
    loadSelectedApps: suspend (Context) -> List<AppSelection>,
    saveSelectedApps: suspend (Context, List<AppSelection>) -> Unit,
    updateAppEnabled: ((Context, String, Boolean) -> Unit)? = null,
    showDisabledToggle: Boolean = false,
    showSystemApps: Boolean = false,
    context: Context = LocalContext.current
) {
    val appContext = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberBottomSheetState(
        initialValue = SheetValue.Hidden,
        enabledValues = setOf(SheetValue.Hidden, SheetValue.Expanded)
    )

    val apps = remember { mutableStateOf<List<NotificationApp>>(emptyList()) }
    val appsLoading = remember { mutableStateOf(true) }
    // The selection as loaded (null until it is), and the live state of every toggled or loaded app.
    var loaded by remember { mutableStateOf<List<AppSelection>?>(null) }
    val enabled = remember { mutableStateMapOf<String, Boolean>() }
    var query by remember { mutableStateOf("") }
    var showDisabled by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }

    LaunchedEffect(showSystemApps) {
        appsLoading.value = true
        withContext(Dispatchers.IO) {
            loadInstalledApps(appContext, includeSelf = false, includeSystemApps = showSystemApps, apps = apps, isLoading = appsLoading)
        }
    }
    LaunchedEffect(Unit) {
        val selection = loadSelectedApps(context)
        selection.forEach { enabled[it.packageName] = it.isEnabled }
        loaded = selection
    }

    // Switched-on apps first, by the state at load time only, so toggling does not reorder rows.
    val ordered = remember(apps.value, loaded) {
        val onAtLoad = loaded.orEmpty().filter { it.isEnabled }.map { it.packageName }.toSet()
        apps.value.sortedWith(compareByDescending<NotificationApp> { it.packageName in onAtLoad }.thenBy { it.appName.lowercase() })
    }
    val visible = ordered.filter { app ->
        val needle = query.trim()
        (!app.isDisabled || showDisabled || enabled[app.packageName] == true) &&
            (needle.isEmpty() || app.appName.contains(needle, ignoreCase = true) || app.packageName.contains(needle, ignoreCase = true))
    }

    // Saves (when the selection was loaded) and then lets the caller close the sheet; runs once.
    fun close() {
        if (closing) return
        closing = true
        scope.launch {
            try {
                loaded?.let { initial ->
                    val initialPackages = initial.map { it.packageName }.toSet()
                    val kept = initial.map { AppSelection(it.packageName, enabled[it.packageName] ?: it.isEnabled) }
                    val added = ordered
                        .filter { it.packageName !in initialPackages && enabled[it.packageName] == true }
                        .map { AppSelection(it.packageName, true) }
                    saveSelectedApps(context, kept + added)
                }
            } finally {
                onDismissRequest()
            }
        }
    }

    EssentialsBottomSheet(onDismissRequest = { close() }, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(R.string.action_select_apps),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 8.dp)
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.app_search_hint)) },
                leadingIcon = { Icon(painterResource(R.drawable.rounded_search_24), contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp)
            )
            if (showDisabledToggle) {
                IconToggleItem(
                    title = stringResource(R.string.app_selection_show_disabled),
                    modifier = Modifier.clip(RoundedCornerShape(24.dp)),
                    iconRes = R.drawable.rounded_visibility_24,
                    description = stringResource(R.string.app_selection_show_disabled_desc),
                    isChecked = showDisabled,
                    onCheckedChange = {
                        HapticUtil.performUIHaptic(view)
                        showDisabled = it
                    }
                )
            }
            // The list takes the height left over, so the save button stays on screen.
            Box(modifier = Modifier.weight(1f, fill = false)) {
                when {
                    appsLoading.value || loaded == null -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    visible.isEmpty() -> Text(
                        text = stringResource(R.string.app_list_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                    else -> LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(24.dp)),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        items(visible, key = { it.packageName }) { app ->
                            IconToggleItem(
                                title = app.appName,
                                iconBitmap = {
                                    Image(bitmap = app.icon, contentDescription = null, modifier = Modifier.fillMaxSize())
                                },
                                description = app.packageName,
                                isChecked = enabled[app.packageName] == true,
                                onCheckedChange = { on ->
                                    HapticUtil.performUIHaptic(view)
                                    enabled[app.packageName] = on
                                    updateAppEnabled?.invoke(context, app.packageName, on)
                                }
                            )
                        }
                    }
                }
            }
            Button(
                onClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    scope.launch { sheetState.hide() }.invokeOnCompletion { close() }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !closing
            ) {
                Text(stringResource(R.string.action_save))
            }
        }
    }
}
