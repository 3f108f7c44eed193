/*
 * The freeze grid: a bar with back and settings buttons over a grid of the picked apps, each with
 * its icon and name, frozen ones dimmed and labelled. Tapping a running app freezes it; tapping a
 * frozen app unfreezes and launches it. The frozen states are read back from the package manager
 * whenever the picked apps change and each time the screen resumes (the user may have opened an
 * app from elsewhere). A long press opens the app's menu (the screen's MenuStateManager), whose
 * one item pins a launcher shortcut that unfreezes and starts the app through
 * ShortcutHandlerActivity. With no picked apps it shows a hint and a button to the freeze settings.
 */
package com.qualario.essentials.ui.composables

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.qualario.essentials.R
import com.qualario.essentials.ShortcutHandlerActivity
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem
import com.qualario.essentials.ui.state.LocalMenuStateManager
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.launchAndUnfreezeApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows [viewModel]'s picked apps; [innerPadding] pads the grid's content so it can scroll under
 * the system bars.
 */
@Composable
fun FreezeGridUI(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    innerPadding: PaddingValues = PaddingValues(),
    onNavigateBack: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {}
) {
    // The frozen state of each app lives in a local map, separate from the view model's list of
    // picked apps. The map is filled off the main thread and read while each cell is composed.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pickedApps = viewModel.freezePickedApps
    // The map runs from package name to frozen flag and survives recomposition. A package with no
    // entry yet is drawn as not frozen.
    val frozenStates = remember { mutableStateMapOf<String, Boolean>() }
    val menuState = LocalMenuStateManager.current

    // The effect is keyed on the picked list's value, so a new list cancels any sync still running
    // and starts a new one on IO.
    LaunchedEffect(pickedApps.value) {
        withContext(Dispatchers.IO) { syncFrozenStates(pickedApps, context, frozenStates) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered once per lifecycle owner. DisposableEffect must end with a
    // DisposableEffectResult, which FreezeGridLifecycleDisposable builds from the owner and the
    // observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each resume launches a sync on IO in the screen's scope, so the lifecycle
                // callback itself returns at once.
                scope.launch(Dispatchers.IO) { syncFrozenStates(pickedApps, context, frozenStates) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        FreezeGridLifecycleDisposable(lifecycleOwner, observer)
    }

    // Columns are at least 88dp wide. With no horizontal padding, a 360dp width and 8dp gaps give
    // (360 + 8) / (88 + 8) = 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 88.dp),
        modifier = modifier,
        contentPadding = innerPadding,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header bar spans a full row of the grid, so it scrolls with the apps.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateBack) {
                    Icon(painterResource(R.drawable.rounded_arrow_back_24), contentDescription = stringResource(R.string.action_back))
                }
                Text(
                    text = stringResource(R.string.feat_freeze_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onNavigateToSettings) {
                    Icon(painterResource(R.drawable.rounded_settings_24), contentDescription = stringResource(R.string.label_settings))
                }
            }
        }
        // The hint appears under the header only when no apps are picked.
        if (pickedApps.value.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.freeze_grid_empty),
                        textAlign = TextAlign.Center
                    )
                    TextButton(onClick = onNavigateToSettings) {
                        Text(stringResource(R.string.freeze_grid_pick_apps))
                    }
                }
            }
        }
        // Cells are keyed by package name. isFrozen is read when the cell is composed, and the
        // click handler uses that value.
        items(pickedApps.value, key = { it.packageName }) { app ->
            val isFrozen = frozenStates[app.packageName] ?: false
            // A per-cell effect, keyed on the app, ties the shared menu state to this app;
            // AppGridItemDisposableEffect supplies its result.
            DisposableEffect(app) { AppGridItemDisposableEffect(menuState, app) }
            // A long press makes this app's package the active menu id, so at most one app menu in
            // the grid is open at a time.
            Column(
                modifier = Modifier
                    .combinedClickable(onLongClick = { menuState.activeId = app.packageName }) {
                        // Freezing, launching and the package checks block, so the tap's work runs
                        // on IO.
                        scope.launch(Dispatchers.IO) {
                            if (isFrozen) {
                                // A frozen app is unfrozen and launched through the view model.
                                // Its state is then read again from the package manager instead of
                                // being assumed unfrozen.
                                viewModel.launchAndUnfreezeApp(context, app.packageName)
                                val frozen = FreezeManager.isAppFrozen(context, app.packageName)
                                // The fresh state is written back on the main thread, which
                                // updates the dimming and the label.
                                withContext(Dispatchers.Main) { frozenStates[app.packageName] = frozen }
                            } else {
                                // A running app is frozen through toggleFrozenApp, which receives
                                // the same state map.
                                toggleFrozenApp(frozenStates, app, context)
                            }
                        }
                    }
                    .padding(8.dp)
                    .alpha(if (isFrozen) 0.5f else 1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon box is a fixed 56dp, so cells line up whatever the icon's own size.
                Box(modifier = Modifier.size(56.dp)) {
                    Image(bitmap = app.icon, contentDescription = null, modifier = Modifier.fillMaxSize())
                }
                Text(
                    text = app.appName,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The label repeats the 0.5 alpha dimming in words.
                if (isFrozen) {
                    Text(
                        text = stringResource(R.string.freeze_grid_frozen_label),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The menu is open only while this app's package is the active id; dismissing it
                // clears the id for the whole grid.
                SegmentedDropdownMenu(
                    expanded = menuState.activeId == app.packageName,
                    onDismissRequest = { menuState.activeId = null }
                ) {
                    // The menu closes first. The shortcut id "freeze_<package>" is the same each
                    // time for one app, so pinning it again reuses that id. Shortcut intents need
                    // an action, hence ACTION_VIEW. ShortcutHandlerActivity receives the package
                    // as "package_name", and no callback is passed to the pin request.
                    SegmentedDropdownMenuItem(
                        text = { Text(stringResource(R.string.action_create_shortcut)) },
                        onClick = {
                            menuState.activeId = null
                            val shortcut = ShortcutInfoCompat.Builder(context, "freeze_${app.packageName}")
                                .setShortLabel(app.appName)
                                .setIcon(IconCompat.createWithBitmap(app.icon.asAndroidBitmap()))
                                .setIntent(
                                    Intent(context, ShortcutHandlerActivity::class.java)
                                        .setAction(Intent.ACTION_VIEW)
                                        .putExtra("package_name", app.packageName)
                                )
                                .build()
                            ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
                        }
                    )
                }
            }
        }
    }
}
