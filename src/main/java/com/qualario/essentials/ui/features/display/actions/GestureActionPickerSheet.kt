/*
 * Lets the user choose, configure and grant permissions for the action tied to a gesture, as a
 * chain of bottom sheets driven by one composable. GestureActionPickerSheet keeps one visibility
 * flag per sheet and a shared configAction that holds the action being edited. A tap in the main
 * list either reports an action straight away or closes the list and opens the settings sheet that
 * matches the action's type, whose save callback reports the updated action.
 * getMissingPermissionsHelper decides per action which permission keys are still ungranted, and
 * those keys feed the permission sheet. When every flag is false the caller is told through
 * onPickerClosed.
 */
package com.qualario.essentials.ui.features.display.actions

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.ActionRegistry
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.ui.components.CategoryExpandableSection
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.OpenActivityPicker
import com.qualario.essentials.ui.core.sheets.AppSelectionSheet
import com.qualario.essentials.ui.core.sheets.CustomSettingsSheet
import com.qualario.essentials.ui.core.sheets.DeviceEffectsSettingsSheet
import com.qualario.essentials.ui.core.sheets.DimWallpaperSettingsSheet
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.ui.core.sheets.FreezeTagSettingsSheet
import com.qualario.essentials.ui.core.sheets.PermissionsBottomSheet
import com.qualario.essentials.ui.core.sheets.ScreenOffSettingsSheet
import com.qualario.essentials.ui.core.sheets.SoundModeSettingsSheet
import com.qualario.essentials.ui.core.sheets.SingleAppSelectionSheet
import com.qualario.essentials.ui.features.apps.sheets.KeyboardSelectionSheet
import com.qualario.essentials.ui.features.audio.sheets.SetModeSettingsSheet
import com.qualario.essentials.ui.features.audio.sheets.SetVolumeSettingsSheet
import com.qualario.essentials.ui.features.system.LikeSongSettingsSheet
import com.qualario.essentials.ui.features.system.RemapActionItem
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Shows the action picker and its follow-up sheets. Every choice, whether picked, configured or
 * cleared, goes out through onActionSelected, and passing null means no action. onPickerClosed is
 * called once the last open sheet has closed.
 */
@Composable
fun GestureActionPickerSheet(
    viewModel: MainViewModel,
    currentAction: Action?,
    onActionSelected: (Action?) -> Unit,
    onPickerClosed: () -> Unit
) {
    val context = LocalContext.current
    // The view is used only for the haptic feedback of the flashlight sheet's button.
    val view = androidx.compose.ui.platform.LocalView.current

    // Starts as true, so the picker list opens on the first composition. Opening any settings
    // sheet sets it back to false, which hands visibility over to that sheet's own flag.
    var showPicker by remember { mutableStateOf(true) }
    var showFlashlightOptions by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated property, so every read and write goes
    // through .value.
    val showLikeSongOptions = remember { mutableStateOf(false) }

    // Configuration states
    var showDimSettings by remember { mutableStateOf(false) }
    var showScreenOffSettings by remember { mutableStateOf(false) }
    var showDeviceEffectsSettings by remember { mutableStateOf(false) }
    var showSoundModeSettings by remember { mutableStateOf(false) }
    var showSetModeSettings by remember { mutableStateOf(false) }
    var showSometimesEssentialsSettings by remember { mutableStateOf(false) }
    var showFreezeTagSettings by remember { mutableStateOf(false) }
    var showOpenAppSettings by remember { mutableStateOf(false) }
    var showOpenActivitySettings by remember { mutableStateOf(false) }
    var showFreezeAppsSettings by remember { mutableStateOf(false) }
    // Working copy of the package list for FreezeApps or UnfreezeApps. It is seeded from the
    // action when its settings open, and it is copied back into the action only when the app
    // selection sheet is dismissed.
    var temporarySelectedAppsForAction by remember { mutableStateOf<List<String>>(emptyList()) }
    var showSetKeyboardSheet by remember { mutableStateOf(false) }
    var showCustomSettingsSettings by remember { mutableStateOf(false) }
    var showSetVolumeSettings by remember { mutableStateOf(false) }
    var showHilightSettings by remember { mutableStateOf(false) }

    // temp action for configuration
    var configAction by remember { mutableStateOf<Action?>(null) }

    // Permission sheet state
    var showPermissionSheet by remember { mutableStateOf(false) }
    // Permission keys, already filtered down to ungranted ones, that the permission sheet should
    // list.
    var permissionKeysToShow by remember { mutableStateOf<List<String>>(emptyList()) }
    // Typed as Any because it receives action.title, a string resource id, while its starting
    // value is a string.
    var permissionFeatureTitle by remember { mutableStateOf<Any>("") }

    // True while any sheet is meant to be visible. A new sheet flag has to be added here.
    // Otherwise, opening that sheet from the picker would leave every listed flag false, fire
    // onPickerClosed and return before the new sheet renders.
    val isAnyOpen = showPicker || showFlashlightOptions || showLikeSongOptions.value ||
            showDimSettings || showScreenOffSettings || showDeviceEffectsSettings ||
            showSoundModeSettings || showSetModeSettings || showSometimesEssentialsSettings ||
            showFreezeTagSettings || showOpenAppSettings || showOpenActivitySettings || showFreezeAppsSettings ||
            showSetKeyboardSheet || showCustomSettingsSettings || showSetVolumeSettings ||
            showHilightSettings || showPermissionSheet

    // Clean up if all closed
    androidx.compose.runtime.LaunchedEffect(isAnyOpen) {
        // The effect is keyed on isAnyOpen, so this runs each time the value flips. The callback
        // fires only on the change to false.
        if (!isAnyOpen) {
            onPickerClosed()
        }
    }

    // This early return comes after the LaunchedEffect on purpose. If it came before, the effect
    // would leave composition exactly when everything closes, and onPickerClosed would never be
    // called.
    if (!isAnyOpen) return

    // Dismissing the list only clears showPicker. If no other flag is set, that brings isAnyOpen
    // to false and the picker closes.
    if (showPicker) {
        EssentialsBottomSheet(
            onDismissRequest = { showPicker = false }
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.duo_action_pick_title),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                RoundedCardContainer(spacing = 2.dp) {
                    // Choosing None reports null and closes the list. It is shown as selected
                    // whenever there is no current action.
                    RemapActionItem(
                        name = stringResource(R.string.duo_action_none),
                        iconRes = R.drawable.rounded_do_not_disturb_on_24,
                        isSelected = currentAction == null,
                        onClick = {
                            onActionSelected(null)
                            showPicker = false
                        }
                    )
                }

                // The categories are fetched once and kept for as long as the picker list stays in
                // composition.
                val categories = remember { ActionRegistry.getCategories() }
                // Only one category is expanded at a time, tracked by its title resource id. The
                // initial value is computed once from currentAction.
                var expandedActionCategory by remember {
                    // Matching is by runtime class, so a configured action still matches its
                    // template in the registry. For example, if the current action is a ScreenOff,
                    // the category holding the ScreenOff template opens. With no current action,
                    // or no match, the first category opens, and with no categories nothing does.
                    val initial = categories.firstOrNull { cat ->
                        cat.actions.any { action ->
                            currentAction != null && action.javaClass == currentAction.javaClass
                        }
                    } ?: categories.firstOrNull()
                    mutableStateOf<Int?>(initial?.titleRes)
                }

                // Tapping the expanded header stores null and collapses it. Tapping any other
                // header replaces the expanded id, which collapses the one that was open before.
                categories.forEach { category ->
                    val isExpanded = expandedActionCategory == category.titleRes
                    // activeCount is given the total number of actions in the category, not a
                    // count of selected ones.
                    CategoryExpandableSection(
                        title = stringResource(category.titleRes),
                        activeCount = category.actions.size,
                        isExpanded = isExpanded,
                        onToggle = {
                            expandedActionCategory = if (expandedActionCategory == category.titleRes) null else category.titleRes
                        }
                    ) {
                        category.actions.forEach { actionTemplate ->
                            val rawAction = actionTemplate
                            // When the template has the same class as the current action, the
                            // current instance is used in its place. This way both selecting and
                            // configuring start from the settings the user already saved, not the
                            // registry defaults.
                            val action = if (currentAction != null && currentAction.javaClass == rawAction.javaClass) {
                                currentAction
                            } else {
                                rawAction
                            }

                            // Selection is again decided by class alone. At most one row in the
                            // whole list can show as selected, since only one class can match
                            // currentAction.
                            val isSelected = currentAction != null && currentAction.javaClass == action.javaClass
                            // This is worked out for every row on each recomposition, from the
                            // view model's current grant states.
                            val missingPermissions = getMissingPermissionsHelper(context, viewModel, action)
                            val hasMissing = missingPermissions.isNotEmpty()
                            
                            // Flashlight and like-song are treated as configurable even when their
                            // isConfigurable flag is false. Their options live in sheets owned by
                            // this composable rather than in the action itself.
                            val isConfigurable = action.isConfigurable || action is Action.ToggleFlashlight || action is Action.LikeCurrentSong

                            RemapActionItem(
                                name = stringResource(action.title),
                                iconRes = action.icon,
                                isSelected = isSelected,
                                isEnabled = isConfigurable,
                                onSettingsClick = {
                                    showPicker = false
                                    if (action is Action.ToggleFlashlight) {
                                        // The flashlight and like-song options are global view
                                        // model settings. They open without checking permissions,
                                        // and they never set configAction.
                                        showFlashlightOptions = true
                                    } else if (action is Action.LikeCurrentSong) {
                                        showLikeSongOptions.value = true
                                    } else if (hasMissing) {
                                        permissionKeysToShow = missingPermissions
                                        permissionFeatureTitle = action.title
                                        showPermissionSheet = true
                                    } else {
                                        // Set before any flag turns on, because every settings
                                        // block checks both the flag and the type of configAction.
                                        configAction = action
                                        when (action) {
                                            is Action.DimWallpaper -> showDimSettings = true
                                            is Action.ScreenOff -> showScreenOffSettings = true
                                            is Action.DeviceEffects -> showDeviceEffectsSettings = true
                                            is Action.SoundMode -> showSoundModeSettings = true
                                            is Action.SetMode -> showSetModeSettings = true
                                            is Action.SometimesEssentials -> showSometimesEssentialsSettings = true
                                            is Action.FreezeTag -> showFreezeTagSettings = true
                                            is Action.OpenApp -> showOpenAppSettings = true
                                            is Action.OpenActivity -> showOpenActivitySettings = true
                                            is Action.FreezeApps -> {
                                                // The working list is seeded from the action's own
                                                // packages. The app sheet then reads and writes this
                                                // list rather than the action.
                                                temporarySelectedAppsForAction = action.packageNames
                                                showFreezeAppsSettings = true
                                            }
                                            is Action.UnfreezeApps -> {
                                                temporarySelectedAppsForAction = action.packageNames
                                                showFreezeAppsSettings = true
                                            }
                                            is Action.Keyboard -> showSetKeyboardSheet = true
                                            is Action.SetVolume -> showSetVolumeSettings = true
                                            is Action.Hilight -> showHilightSettings = true
                                            is Action.CustomSettings -> showCustomSettingsSettings = true
                                            else -> {}
                                        }
                                    }
                                },
                                onClick = {
                                    onActionSelected(action)
                                    showPicker = false

                                    // Show permission sheet if needed
                                    if (hasMissing) {
                                        permissionKeysToShow = missingPermissions
                                        permissionFeatureTitle = action.title
                                        showPermissionSheet = true
                                    }
                                })
                        }
                    }
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }

    // Dismissing this sheet is the only way it closes. It edits view model settings and reports no
    // action.
    if (showLikeSongOptions.value) {
        LikeSongSettingsSheet(
            onDismissRequest = { showLikeSongOptions.value = false },
            viewModel = viewModel,
            context = context
        )
    }

    // Each toggle writes straight to the view model as it changes. Nothing is kept in local state,
    // so closing the sheet needs no save step.
    if (showFlashlightOptions) {
        EssentialsBottomSheet(
            onDismissRequest = { showFlashlightOptions = false }
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.flashlight_options_title),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                RoundedCardContainer(spacing = 2.dp) {
                    IconToggleItem(
                        iconRes = R.drawable.rounded_blur_on_24,
                        title = stringResource(R.string.flashlight_fade_title),
                        description = stringResource(R.string.flashlight_fade_desc),
                        isChecked = viewModel.isFlashlightFadeEnabled.value,
                        onCheckedChange = { viewModel.setFlashlightFadeEnabled(it, context) }
                    )
                    IconToggleItem(
                        iconRes = R.drawable.rounded_flashlight_on_24,
                        title = stringResource(R.string.flashlight_always_off_title),
                        description = stringResource(R.string.flashlight_always_off_desc),
                        isChecked = viewModel.isFlashlightAlwaysTurnOffEnabled.value,
                        onCheckedChange = { viewModel.setFlashlightAlwaysTurnOffEnabled(it, context) }
                    )
                }

                // Plays a virtual key haptic, then closes the sheet. Both toggles are already
                // stored at that point.
                androidx.compose.material3.Button(
                    onClick = {
                        com.qualario.essentials.utils.HapticUtil.performVirtualKeyHaptic(view)
                        showFlashlightOptions = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.extraLarge
                ) { Text(stringResource(R.string.action_done)) }
            }
        }
    }

    // Action Settings Sheets
    if (showDimSettings && configAction is Action.DimWallpaper) {
        // The same pattern is used for every typed settings sheet. It is given the cast
        // configAction, dismissing only hides it, and saving hides it, reports the updated copy
        // and clears configAction. The cast is safe because the if condition has already checked
        // the type.
        DimWallpaperSettingsSheet(
            action = configAction as Action.DimWallpaper,
            onDismissRequest = { showDimSettings = false },
            onSave = { updated ->
                showDimSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showScreenOffSettings && configAction is Action.ScreenOff) {
        ScreenOffSettingsSheet(
            action = configAction as Action.ScreenOff,
            onDismissRequest = { showScreenOffSettings = false },
            onSave = { updated ->
                showScreenOffSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showDeviceEffectsSettings && configAction is Action.DeviceEffects) {
        DeviceEffectsSettingsSheet(
            action = configAction as Action.DeviceEffects,
            onDismissRequest = { showDeviceEffectsSettings = false },
            onSave = { updated ->
                showDeviceEffectsSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showSoundModeSettings && configAction is Action.SoundMode) {
        SoundModeSettingsSheet(
            action = configAction as Action.SoundMode,
            onDismissRequest = { showSoundModeSettings = false },
            onSave = { updated ->
                showSoundModeSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    // This sheet renders only on API level VANILLA_ICE_CREAM or higher. On older devices the flag
    // can be true while nothing is drawn.
    if (showSetModeSettings && configAction is Action.SetMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        SetModeSettingsSheet(
            initialAction = configAction as Action.SetMode,
            onDismiss = { showSetModeSettings = false },
            onSave = { updated ->
                showSetModeSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showSetVolumeSettings && configAction is Action.SetVolume) {
        SetVolumeSettingsSheet(
            action = configAction as Action.SetVolume,
            onDismissRequest = { showSetVolumeSettings = false },
            onSave = { updated ->
                showSetVolumeSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showHilightSettings && configAction is Action.Hilight) {
        com.qualario.essentials.ui.core.sheets.HilightEffectSettingsSheet(
            action = configAction as Action.Hilight,
            onDismissRequest = { showHilightSettings = false },
            onSave = { updated ->
                showHilightSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showSometimesEssentialsSettings && configAction is Action.SometimesEssentials) {
        com.qualario.essentials.ui.core.sheets.SometimesEssentialsSettingsSheet(
            action = configAction as Action.SometimesEssentials,
            onDismissRequest = { showSometimesEssentialsSettings = false },
            onSave = { updated ->
                showSometimesEssentialsSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showFreezeTagSettings && configAction is Action.FreezeTag) {
        // Freeze tags are read from SettingsRepository once, while this block stays composed. Tags
        // added while it is open do not appear.
        val availableTags = remember { SettingsRepository(context).getFreezeTags() }

        FreezeTagSettingsSheet(
            action = configAction as Action.FreezeTag,
            availableTags = availableTags,
            onDismissRequest = { showFreezeTagSettings = false },
            onSave = { updated ->
                showFreezeTagSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    // Unlike the typed sheets, this one does not look at configAction. Choosing an app builds a
    // new OpenApp from the package name alone, replacing whatever the old action held.
    if (showOpenAppSettings) {
        SingleAppSelectionSheet(
            onDismissRequest = { showOpenAppSettings = false },
            onAppSelected = { app ->
                onActionSelected(Action.OpenApp(app.packageName))
                configAction = null
            },
            true
        )
    }

    // The picker returns a finished action, which is reported as given.
    if (showOpenActivitySettings) {
        OpenActivityPicker(
            onDismissRequest = { showOpenActivitySettings = false },
            onActivitySelected = { updated ->
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    if (showFreezeAppsSettings && (configAction is Action.FreezeApps || configAction is Action.UnfreezeApps)) {
        AppSelectionSheet(
            onDismissRequest = {
                val updated = when (configAction) {
                    is Action.FreezeApps -> (configAction as Action.FreezeApps).copy(packageNames = temporarySelectedAppsForAction)
                    is Action.UnfreezeApps -> (configAction as Action.UnfreezeApps).copy(packageNames = temporarySelectedAppsForAction)
                    else -> configAction
                }

                updated?.let { onActionSelected(it) }
                showFreezeAppsSettings = false
                configAction = null
            },
            loadSelectedApps = { _ ->
                temporarySelectedAppsForAction.map { AppSelection(it, true) }
            },
            saveSelectedApps = { _, selections ->
                temporarySelectedAppsForAction = selections.filter { it.isEnabled }.map { it.packageName }
            },
            showDisabledToggle = viewModel.isEnableUnsupportedFeatures.value.not(),
            showSystemApps = false
        )
    }

    if (showSetKeyboardSheet && configAction is Action.Keyboard) {
        KeyboardSelectionSheet(
            onDismissRequest = { id ->
                showSetKeyboardSheet = false
                onActionSelected(Action.Keyboard(id))
                configAction = null
            },
            currentInputMethodId = (configAction as? Action.Keyboard)?.inputMethodId
        )
    }

    if (showCustomSettingsSettings && configAction is Action.CustomSettings) {
        CustomSettingsSheet(
            action = configAction as Action.CustomSettings,
            onDismissRequest = { showCustomSettingsSettings = false },
            onSave = { updated ->
                showCustomSettingsSettings = false
                onActionSelected(updated)
                configAction = null
            }
        )
    }

    // Render Permission Sheet if needed
    if (showPermissionSheet) {
        // The stored keys are turned into display items on each recomposition while the sheet is
        // open.
        val items = com.qualario.essentials.utils.PermissionUIHelper.getPermissionItemsFromKeys(
            permissionKeysToShow,
            context,
            viewModel
        )
        if (items.isNotEmpty()) {
            PermissionsBottomSheet(
                onDismissRequest = {
                    showPermissionSheet = false
                    permissionKeysToShow = emptyList()
                },
                featureTitle = permissionFeatureTitle,
                permissions = items
            )
        } else {
            // Nothing to show (the Shizuku item is hidden): close instead of staying open unseen.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                showPermissionSheet = false
                permissionKeysToShow = emptyList()
            }
        }
    }
}

/**
 * Returns the permission keys the action needs that are not yet granted. A null action needs none.
 */
private fun getMissingPermissionsHelper(
    context: android.content.Context,
    viewModel: MainViewModel,
    action: Action?
): List<String> {
    if (action == null) return emptyList()
    // SHIZUKU and ROOT are treated as two routes to the same privilege, and one is chosen by
    // whether root is enabled. For example, keys [SHIZUKU, ROOT, ACCESSIBILITY] on a device
    // without root map to [SHIZUKU, SHIZUKU, ACCESSIBILITY], and distinct reduces that to
    // [SHIZUKU, ACCESSIBILITY]. Actions write their keys in either case, so they are compared in
    // upper case.
    return action.permissions.map { it.uppercase() }.map { key ->
        if (key == "SHIZUKU" || key == "ROOT") {
            val isRooted = com.qualario.essentials.utils.ShellUtils.isRootEnabled(context)
            if (!isRooted) "SHIZUKU" else "ROOT"
        } else {
            key
        }
    }.distinct().filter { key ->
        when (key) {
            "WRITE_SECURE_SETTINGS" -> !viewModel.isWriteSecureSettingsEnabled.value
            "NOTIFICATION_POLICY" -> !viewModel.isNotificationPolicyAccessGranted.value
            "WRITE_SETTINGS" -> !viewModel.isWriteSettingsEnabled.value
            "ACCESSIBILITY" -> !viewModel.isAccessibilityEnabled.value
            "SHIZUKU" -> !viewModel.isShizukuPermissionGranted.value
            "ROOT" -> !viewModel.isRootPermissionGranted.value
            "DRAW_OVERLAYS" -> !viewModel.isOverlayPermissionGranted.value
            else -> false
        }
    }
}
