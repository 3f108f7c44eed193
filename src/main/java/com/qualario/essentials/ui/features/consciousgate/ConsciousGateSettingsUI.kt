/*
 * Builds the settings screen for the conscious gate feature, which shows configured settings as
 * summaries and writes every change straight back to MainViewModel through its setters. Stored
 * values come from the view model's observable state, while sheets, the preview dialog and the
 * custom-value text fields are driven by local remembered state. The list of selected apps is
 * loaded on the IO dispatcher at first composition and again each time the app selection sheet
 * closes, keyed by a counter. The enable switch only calls the view model when the permission for
 * the current mode is held; otherwise it opens a permission sheet whose dismissal re-runs the view
 * model's permission check.
 */
package com.qualario.essentials.ui.features.consciousgate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem
import com.qualario.essentials.ui.core.cards.ConfigPickerItem
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.AppSelectionSheet
import com.qualario.essentials.ui.core.sheets.PermissionsBottomSheet
import com.qualario.essentials.ui.modifiers.highlight
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val CONSCIOUS_GATE_FEATURE_ID = "Conscious gate"

/**
 * Composable entry point for the settings screen; highlightKey is compared against fixed keys such
 * as "conscious_gate_delay_seconds" so that only the matching row gets the highlight modifier.
 */
@Composable
fun ConsciousGateSettingsUI(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    highlightKey: String? = null
) {
    val context = LocalContext.current
    val view = LocalView.current

    // App selection
    var isAppSelectionSheetOpen by remember { mutableStateOf(false) }
    // Key of the LaunchedEffect below: its initial 0 makes the load run once on first composition,
    // and each increment on sheet dismissal runs it again.
    var appsReloadTrigger by remember { mutableStateOf(0) }
    // Filled together with selectedAppPackages from the same enabledApps list, so index i of both
    // lists refers to the same app.
    var selectedAppLabels by remember { mutableStateOf<List<String>>(emptyList()) }
    var selectedAppPackages by remember { mutableStateOf<List<String>>(emptyList()) }
    var isPreviewOpen by remember { mutableStateOf(false) }
    var showPermissionSheet by remember { mutableStateOf(false) }

    // ViewModel state
    val isEnabled by viewModel.isConsciousGateEnabled
    val useUsageAccess by viewModel.isUseUsageAccess
    val hasAccessibility by viewModel.isAccessibilityEnabled
    val hasUsageStats by viewModel.isUsageStatsPermissionGranted
    // Picks the permissions that gate the switch from the mode: with usage access on, the usage
    // stats grant and accessibility, otherwise only accessibility.
    val canToggleConsciousGate = if (useUsageAccess) hasUsageStats && hasAccessibility else hasAccessibility

    val delaySeconds by viewModel.consciousGateDelaySeconds
    val reappearMinutes by viewModel.consciousGateReappearMinutes
    val feelEverySecond by viewModel.isConsciousGateFeelEverySecondEnabled
    val consciousGateTitle by viewModel.consciousGateTitle
    val consciousGateMessage by viewModel.consciousGateMessage

    // Reload the selected apps whenever the selection sheet is closed
    LaunchedEffect(appsReloadTrigger) {
        // Package manager lookups and the stored selection load run off the main thread; both
        // lists are assigned at the end of the block.
        withContext(Dispatchers.IO) {
            // Only entries marked enabled are shown and previewed; disabled ones stay stored but
            // are ignored here.
            val enabledApps = viewModel.loadConsciousGateSelectedApps(context).filter { it.isEnabled }
            val packageManager = context.packageManager
            selectedAppLabels = enabledApps.map { app ->
                try {
                    packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(app.packageName, 0)
                    ).toString()
                } catch (e: Exception) {
                    // If the label lookup throws, for example for a package that is no longer
                    // installed, the raw package name is shown instead so the list keeps one entry
                    // per app.
                    app.packageName
                }
            }
            selectedAppPackages = enabledApps.map { it.packageName }
        }
    }

    // Build a user-friendly summary string for selected apps
    val selectedApps = if (selectedAppLabels.isEmpty()) {
        stringResource(R.string.conscious_gate_select_apps_desc)
    } else {
        val first = selectedAppLabels.take(3)
        val remaining = selectedAppLabels.size - first.size
        if (remaining > 0) {
            first.joinToString(", ") + " " + stringResource(R.string.conscious_gate_selected_apps_more_suffix, remaining)
        } else {
            first.joinToString(", ")
        }
    }

    // Delay picker
    val delayOptions = listOf(3, 5, 10)
    // Index-aligned with reappearOptionLabels, so option 0 shows the "off" label; both pickers and
    // the display lookup rely on this order.
    val reappearOptions = listOf(0, 5, 10, 15)
    val reappearOptionLabels = listOf(
        stringResource(R.string.conscious_gate_reappear_off),
        stringResource(R.string.conscious_gate_reappear_5min),
        stringResource(R.string.conscious_gate_reappear_10min),
        stringResource(R.string.conscious_gate_reappear_15min)
    )

    val customLabel = stringResource(R.string.conscious_gate_custom_option_label)

    // Derive whether current values are custom (not in predefined lists)
    var delayIsCustom by remember { mutableStateOf(!delayOptions.contains(delaySeconds)) }
    // Computed once at first composition with no remember key, so later changes to the stored
    // value do not reset it. It only flips through the menu clicks, e.g. a stored 30 minutes
    // starts in custom mode, and picking a preset turns it off.
    var reappearIsCustom by remember { mutableStateOf(!reappearOptions.contains(reappearMinutes)) }

    // The delay summary is always the formatted number, whether the value came from a preset or a
    // custom entry.
    val delayDisplay = stringResource(R.string.conscious_gate_delay_seconds_value, delaySeconds)

    // In custom mode the minutes are formatted as a number; otherwise the preset label is used,
    // with the formatted number as a fallback when the value is not in reappearOptions.
    val reappearDisplay = if (reappearIsCustom) {
        stringResource(R.string.conscious_gate_reappear_minutes_value, reappearMinutes)
    } else {
        val idx = reappearOptions.indexOf(reappearMinutes)
        when {
            idx >= 0 -> reappearOptionLabels[idx]
            else -> stringResource(R.string.conscious_gate_reappear_minutes_value, reappearMinutes)
        }
    }

    // Keyed on the stored value: when a valid entry is saved, the key changes and the text resets
    // to the saved value. Rejected input such as "0" or an empty field is never saved, so the key
    // is unchanged and the typed text stays as it is.
    var delayCustomText by remember(delaySeconds) { mutableStateOf(delaySeconds.toString()) }
    var reappearCustomText by remember(reappearMinutes) { mutableStateOf(reappearMinutes.toString()) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Card 1: Settings (toggle, selected apps, delay, reappear, vibrate) ──

        Text(
            text = stringResource(R.string.feat_conscious_gate_title),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp, start = 16.dp)
        )

        RoundedCardContainer(Modifier, 2.dp, 24.dp) {
            // When the needed permission is missing the switch is hidden and both a check change
            // and a plain click open the permission sheet instead of changing the setting.
            IconToggleItem(
                iconRes = R.drawable.rounded_pause_24,
                title = stringResource(R.string.conscious_gate_enable_title),
                modifier = Modifier.highlight(
                    isHighlighted = highlightKey == "conscious_gate_enabled"
                ),
                isChecked = isEnabled,
                onCheckedChange = { enabled ->
                    if (canToggleConsciousGate) {
                        // Goes through the view model with context, so any side effects of
                        // enabling are handled there, not in this screen.
                        viewModel.setConsciousGateEnabled(enabled, context)
                    } else {
                        showPermissionSheet = true
                    }
                },
                showToggle = canToggleConsciousGate,
                onClick = if (canToggleConsciousGate) null else ({ showPermissionSheet = true })
            )

            FeatureCard(
                title = stringResource(R.string.conscious_gate_select_apps_title),
                description = selectedApps,
                iconRes = R.drawable.rounded_apps_24,
                isEnabled = isEnabled,
                showToggle = false,
                onToggle = {},
                onClick = { isAppSelectionSheetOpen = true },
                modifier = Modifier.highlight(
                    isHighlighted = highlightKey == "conscious_gate_selected_apps"
                )
            )

            // Delay (seconds) picker
            ConfigPickerItem(
                title = stringResource(R.string.conscious_gate_delay_title),
                description = stringResource(R.string.conscious_gate_delay_desc),
                summary = delayDisplay,
                iconRes = R.drawable.rounded_timer_24,
                enabled = isEnabled,
                modifier = Modifier.highlight(
                    isHighlighted = highlightKey == "conscious_gate_delay_seconds"
                )
            ) {
                // Choosing a preset leaves custom mode and saves the seconds right away, which
                // also hides the custom text field.
                delayOptions.forEach { seconds ->
                    SegmentedDropdownMenuItem(
                        text = { Text(stringResource(R.string.conscious_gate_delay_seconds_value, seconds)) },
                        onClick = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            delayIsCustom = false
                            viewModel.setConsciousGateDelaySeconds(seconds)
                        }
                    )
                }
                // The custom option only shows the text field; nothing is saved until a valid
                // number is typed, so the current value stays in effect.
                SegmentedDropdownMenuItem(
                    text = { Text(customLabel) },
                    onClick = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        delayIsCustom = true
                    }
                )
            }

            if (delayIsCustom) {
                // Input is cut to digits and at most three characters, and only 1..999 is saved.
                // For example "12a5" becomes "125" and saves 125, while "0" stays in the field and
                // is not saved.
                ConsciousGateTextFieldRow(
                    value = delayCustomText,
                    onValueChange = { newVal ->
                        val cleaned = newVal.filter { ch -> ch.isDigit() }.take(3)
                        delayCustomText = cleaned
                        cleaned.toIntOrNull()?.let { value ->
                            if (value in 1..999) {
                                viewModel.setConsciousGateDelaySeconds(value)
                            }
                        }
                    },
                    label = stringResource(R.string.conscious_gate_delay_custom_label),
                    enabled = isEnabled,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }

            // Reappear minutes picker
            ConfigPickerItem(
                title = stringResource(R.string.conscious_gate_reappear_title),
                description = stringResource(R.string.conscious_gate_reappear_desc),
                summary = reappearDisplay,
                iconRes = R.drawable.rounded_lock_clock_24,
                enabled = isEnabled,
                modifier = Modifier.highlight(
                    isHighlighted = highlightKey == "conscious_gate_reappear_minutes"
                )
            ) {
                // Each preset saves its minutes, including 0, which is shown with the "off" label.
                reappearOptions.forEachIndexed { index, minutes ->
                    SegmentedDropdownMenuItem(
                        text = { Text(reappearOptionLabels[index]) },
                        onClick = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            reappearIsCustom = false
                            viewModel.setConsciousGateReappearMinutes(minutes)
                        }
                    )
                }
                // Same as the delay picker: it only reveals the text field and saves nothing by
                // itself.
                SegmentedDropdownMenuItem(
                    text = { Text(customLabel) },
                    onClick = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        reappearIsCustom = true
                    }
                )
            }

            if (reappearIsCustom) {
                // Digits only, up to four characters, saved only when in 0..1440 inclusive. For
                // example "2000" stays in the field but the stored value is unchanged, and "0" is
                // accepted here, unlike the delay field.
                ConsciousGateTextFieldRow(
                    value = reappearCustomText,
                    onValueChange = { newVal ->
                        val cleaned = newVal.filter { ch -> ch.isDigit() }.take(4)
                        reappearCustomText = cleaned
                        cleaned.toIntOrNull()?.let { value ->
                            if (value in 0..1440) {
                                viewModel.setConsciousGateReappearMinutes(value)
                            }
                        }
                    },
                    label = stringResource(R.string.conscious_gate_reappear_custom_label),
                    enabled = isEnabled,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }

            // The switch is hidden while the feature is off, but its checked state is still read
            // from the view model.
            IconToggleItem(
                iconRes = R.drawable.rounded_mobile_vibrate_24,
                title = stringResource(R.string.conscious_gate_feel_every_second_title),
                modifier = Modifier.highlight(
                    isHighlighted = highlightKey == "conscious_gate_feel_every_second"
                ),
                isChecked = feelEverySecond,
                onCheckedChange = { viewModel.setConsciousGateFeelEverySecondEnabled(it) },
                showToggle = isEnabled
            )
        }

        // ── Card 2: Customization (title, message, preview) ──

        Text(
            text = stringResource(R.string.conscious_gate_appearance_title),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp, start = 16.dp)
        )

        // Title and message are saved on every keystroke with no trimming; a blank value is only
        // replaced by the default text in the preview.
        RoundedCardContainer {
            // Title text field
            ConsciousGateTextFieldRow(
                value = consciousGateTitle,
                onValueChange = { viewModel.setConsciousGateTitle(it) },
                label = stringResource(R.string.conscious_gate_title_label),
                placeholder = stringResource(R.string.conscious_gate_default_title),
                singleLine = true
            )

            ConsciousGateTextFieldRow(
                value = consciousGateMessage,
                onValueChange = { viewModel.setConsciousGateMessage(it) },
                label = stringResource(R.string.conscious_gate_message_label),
                placeholder = stringResource(R.string.conscious_gate_default_message)
            )

            // Opens the preview dialog below using the current title, message, first selected app
            // and delay.
            FeatureCard(
                title = stringResource(R.string.conscious_gate_preview_button),
                iconRes = R.drawable.round_play_arrow_24,
                isEnabled = isEnabled,
                showToggle = false,
                onToggle = {},
                onClick = { isPreviewOpen = true }
            )
        }

        Text(
            text = stringResource(R.string.conscious_gate_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp)
        )

        // The dialog takes full width and draws behind the system bars; it closes on dismiss or
        // when the preview reports it has finished.
        if (isPreviewOpen) {
            Dialog(
                onDismissRequest = { isPreviewOpen = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                // Blank or whitespace-only title and message fall back to the default strings,
                // matching the placeholders shown in the text fields.
                val previewTitle = consciousGateTitle.ifBlank { stringResource(R.string.conscious_gate_default_title) }
                val previewMessage = consciousGateMessage.ifBlank { stringResource(R.string.conscious_gate_default_message) }
                // Uses the first selected app, or a placeholder label when none are selected;
                // previewPackage is then null.
                val previewAppLabel = selectedAppLabels.firstOrNull() ?: stringResource(R.string.conscious_gate_preview_placeholder_app)
                val previewPackage = selectedAppPackages.firstOrNull()

                ConsciousGatePreview(
                    title = previewTitle,
                    message = previewMessage,
                    appLabel = previewAppLabel,
                    packageName = previewPackage,
                    delaySeconds = delaySeconds,
                    onFinished = { isPreviewOpen = false }
                )
            }
        }

        // App selection sheet
        if (isAppSelectionSheetOpen) {
            // Closing the sheet bumps appsReloadTrigger so the summary and preview data are
            // reloaded from what the sheet saved.
            AppSelectionSheet(
                onDismissRequest = {
                    isAppSelectionSheetOpen = false
                    appsReloadTrigger += 1
                },
                loadSelectedApps = { ctx -> viewModel.loadConsciousGateSelectedApps(ctx) },
                saveSelectedApps = { ctx, apps -> viewModel.saveConsciousGateSelectedApps(ctx, apps) },
                updateAppEnabled = { ctx, pkg, enabled -> viewModel.updateConsciousGateAppEnabled(ctx, pkg, enabled) }
            )
        }

        // Permission sheet
        if (showPermissionSheet) {
            // The usage access mode lists usage stats and accessibility, while the default mode
            // lists only accessibility, matching the checks behind canToggleConsciousGate.
            val permissionKeys = if (useUsageAccess) {
                listOf("USAGE_STATS", "ACCESSIBILITY")
            } else {
                listOf("ACCESSIBILITY")
            }
            // Dismissal calls viewModel.check(context) so the permission states are refreshed and
            // the switch shows up as soon as a grant is detected.
            PermissionsBottomSheet(
                onDismissRequest = {
                    showPermissionSheet = false
                    viewModel.check(context)
                },
                featureTitle = R.string.feat_conscious_gate_title,
                permissions = PermissionUIHelper.getPermissionItemsFromKeys(permissionKeys, context, viewModel)
            )
        }
    }
}

/**
 * Shared outlined text field for this screen: it fills the width, paints a surfaceBright
 * background whose corners use the bottom-end corner size of the theme's extraSmall shape, and
 * shows a placeholder only when one is passed. The callers pass each keystroke to their own
 * onValueChange for filtering or saving.
 */
@Composable
private fun ConsciousGateTextFieldRow(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceBright,
                shape = RoundedCornerShape(MaterialTheme.shapes.extraSmall.bottomEnd)
            )
            .padding(4.dp),
        label = { Text(label) },
        enabled = enabled,
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        shape = MaterialTheme.shapes.large
    )
}
