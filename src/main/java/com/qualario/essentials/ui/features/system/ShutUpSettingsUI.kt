/*
 * Renders the Shut Up settings screen and routes every change to the shared MainViewModel, which
 * owns all persisted values and the list of per-app configs. The first card holds the global
 * options: restore delay, restore mode, keyboard choice, and an entry that opens the app picker.
 * The second card lists one row per configured app, with actions to edit it, remove it or create a
 * shortcut for it. Two local state values control the overlays. The app picker opens while a flag
 * is true, and the per-app sheet opens while a config is selected.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.pickers.RestoreModePicker
import com.qualario.essentials.ui.core.sheets.AppSelectionSheet
import com.qualario.essentials.ui.core.sheets.ShutUpPerAppSettingsSheet
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Composable entry for the screen. It reads its options from viewModel and writes every edit back
 * through viewModel's setters, so the screen keeps no settings of its own.
 */
@Composable
fun ShutUpSettingsUI(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    highlightKey: String? = null
) {
    // One context serves the package manager lookups, the keyboard list, the Freeze list load and
    // shortcut creation.
    val context = LocalContext.current

    // Stays true from a tap on the select-apps card until the picker calls onDismiss.
    var isAppSelectionSheetOpen by remember { mutableStateOf(false) }
    var selectedConfigForEditing by remember { mutableStateOf<ShutUpAppConfig?>(null) }

    // Read through the State delegate, so the rows and the per-app lookup below always use the
    // view model's current list.
    val configs by viewModel.shutUpConfigs

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RoundedCardContainer(Modifier, 2.dp, 24.dp) {
            // Restore delay slider
            ConfigSliderItem(
                title = stringResource(R.string.shut_up_restore_delay_title),
                value = viewModel.shutUpRestoreDelay.intValue.toFloat(),
                onValueChange = { viewModel.setShutUpRestoreDelay(it.toInt()) },
                iconRes = R.drawable.rounded_timer_24,
                valueRange = 2f..60f,
                increment = 1f,
                supportingText = stringResource(R.string.shut_up_restore_delay_desc),
                valueDisplay = { value ->
                    // Shown as whole seconds
                    "${value.toInt()}s"
                }
            )

            // Restore mode picker
            RestoreModePicker(
                selectedMode = viewModel.shutUpRestoreMode.value,
                onModeChange = { viewModel.setShutUpRestoreMode(it) }
            )

            // Keyboard picker
            val enabledKeyboards = remember { loadEnabledKeyboards(context) }
            // Local to this composition, so the dropdown's open state is never stored in the view
            // model.
            var showKeyboardMenu by remember { mutableStateOf(false) }
            val currentKeyboard = viewModel.shutUpKeyboard.value
            // The Box wraps both the item and its dropdown, so the menu opens anchored to the
            // keyboard item.
            Box {
                // Shows the label of the enabled keyboard whose id matches the stored one. If none
                // matches, for example because the stored keyboard has since been disabled, it
                // shows the skip text instead.
                IconToggleItem(
                    iconRes = R.drawable.rounded_keyboard_24,
                    title = stringResource(R.string.shut_up_keyboard_title),
                    description = enabledKeyboards.find { it.first == currentKeyboard }?.second
                        ?: stringResource(R.string.shut_up_keyboard_skip),
                    isChecked = false,
                    onClick = { showKeyboardMenu = true }
                )
                SegmentedDropdownMenu(
                    expanded = showKeyboardMenu,
                    onDismissRequest = { showKeyboardMenu = false }
                ) {
                    // The skip entry clears the choice by storing an empty id, and it always
                    // appears even when no keyboards load.
                    SegmentedDropdownMenuItem(
                        text = { Text(stringResource(R.string.shut_up_keyboard_skip)) },
                        onClick = {
                            showKeyboardMenu = false
                            viewModel.setShutUpKeyboard("")
                        }
                    )
                    // Each enabled keyboard stores its input method id, which is the same value
                    // the description lookup above compares against.
                    enabledKeyboards.forEach { (id, label) ->
                        SegmentedDropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                showKeyboardMenu = false
                                viewModel.setShutUpKeyboard(id)
                            }
                        )
                    }
                }
            }

            // Tapping this card opens the app picker; the toggle callback does nothing.
            FeatureCard(
                title = stringResource(R.string.shut_up_select_apps_title),
                isEnabled = true,
                onToggle = { },
                onClick = { isAppSelectionSheetOpen = true },
                iconRes = R.drawable.rounded_app_registration_24,
                showToggle = true,
                checked = false,
                description = stringResource(R.string.shut_up_select_apps_desc)
            )
        }

        RoundedCardContainer(Modifier, 2.dp, 24.dp) {
            // Builds one row per config in list order. The remember calls inside are keyed by
            // packageName, so a row recomputes its label and icon when a different package lands
            // in that position.
            configs.forEach { config ->
                val packageName = config.packageName
                // Falls back to the raw package name when the lookup throws, for example for an
                // app that is no longer installed.
                val appLabel = remember(packageName) {
                    try {
                        val info = context.packageManager.getApplicationInfo(packageName, 0)
                        context.packageManager.getApplicationLabel(info).toString()
                    } catch (e: Exception) {
                        packageName
                    }
                }
                // Turns the app icon into a bitmap painter. A failed lookup yields null, and the
                // card gets no icon painter.
                val appIcon = remember(packageName) {
                    try {
                        val drawable = context.packageManager.getApplicationIcon(packageName)
                        BitmapPainter(AppUtil.drawableToBitmap(drawable).asImageBitmap())
                    } catch (e: Exception) {
                        null
                    }
                }

                // Tapping the row selects its config, which opens the per-app sheet further down.
                FeatureCard(
                    title = appLabel,
                    isEnabled = true,
                    onToggle = { },
                    onClick = { selectedConfigForEditing = config },
                    iconPainter = appIcon,
                    showToggle = true,
                    checked = false,
                    description = packageName,
                    menuContent = {
                         SegmentedDropdownMenuItem(
                            text = { Text(stringResource(R.string.shut_up_remove_config)) },
                            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                            onClick = {
                                it()
                                viewModel.removeShutUpConfig(config.packageName)
                            }
                        )
                    },
                    actionContent = {
                        IconButton(onClick = {
                            viewModel.createShutUpShortcut(context, config)
                        }) {
                            Icon(
                                imageVector = Icons.Default.Apps,
                                contentDescription = stringResource(R.string.shut_up_config_add_shortcut),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                )
            }
        }

        Text(
            text = stringResource(R.string.shut_up_description),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        if (isAppSelectionSheetOpen) {
            // currentSelected ignores its argument and marks every configured package as selected.
            // onSave hands the picker's result to saveShutUpSelectedApps.
            AppSelectionSheet(
                onDismissRequest = { isAppSelectionSheetOpen = false },
                loadSelectedApps = { _ ->
                    viewModel.shutUpConfigs.value.map { AppSelection(it.packageName, true) }
                },
                saveSelectedApps = { ctx, selectedApps ->
                    viewModel.saveShutUpSelectedApps(ctx, selectedApps)
                }
            )
        }

        // Per-app config bottom sheet for Shut Up
        selectedConfigForEditing?.let { config ->
            // Whether this app is also part of the Freeze selection
            val selectedList = remember { viewModel.loadFreezeSelectedApps(context) }
            // The Freeze list is loaded once when the sheet opens and kept until it closes.
            // Membership is recomputed only when the selected config changes.
            val isInFreezeList = remember(config) { selectedList.any { it.packageName == config.packageName } }
            // Looks up the latest version of the selected config, so saves made through
            // updateShutUpConfig show up in the open sheet. If the config has been removed, it
            // falls back to the tapped snapshot.
            val liveConfig = configs.find { it.packageName == config.packageName } ?: config

            // Dismissing the sheet sets the selection to null, which takes this block out of
            // composition. Reopening the sheet therefore reloads the Freeze list.
            ShutUpPerAppSettingsSheet(
                onDismiss = { selectedConfigForEditing = null },
                config = liveConfig,
                onSave = { updatedConfig ->
                    viewModel.updateShutUpConfig(updatedConfig)
                },
                onCreateShortcut = { cfg ->
                    viewModel.createShutUpShortcut(context, cfg)
                },
                isUserApp = isInFreezeList,
                viewModel = viewModel
            )
        }
    }
}

/** Load all enabled input method keyboards as (id, label) pairs. */
private fun loadEnabledKeyboards(context: Context): List<Pair<String, String>> {
    // Any failure here yields an empty list, which leaves the dropdown with only the skip entry.
    return try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Maps each enabled input method to an (id, label) pair. The id is what setShutUpKeyboard
        // stores, and the label is what the menu and description show.
        imm.enabledInputMethodList.map { it.id to it.loadLabel(context.packageManager).toString() }
    } catch (e: Exception) {
        emptyList()
    }
}
