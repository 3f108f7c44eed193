/*
 * Builds a modal bottom sheet that edits a notification-received trigger. The app package, app
 * label and text filter are held as local Compose state, seeded from the optional initial trigger.
 * Edits from the app picker and the text field flow into that state, and Save packs the current
 * values into a new trigger passed to onSave. Cancel and sheet dismissal both call onDismiss
 * without saving. The picker is shown by flipping a boolean flag and is composed outside the main
 * sheet, so it opens on top of it.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.utils.HapticUtil

/**
 * Sheet for creating/editing a [Trigger.NotificationReceived]. Captures:
 *
 * - **App** — picked via [SingleAppSelectionSheet]; shown as "any app" when none is set.
 * - **Text contains** — text the notification should contain; stored trimmed.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NotificationTriggerSheet(
    initialTrigger: Trigger.NotificationReceived?,
    onDismiss: () -> Unit,
    onSave: (Trigger.NotificationReceived) -> Unit,
) {
    // The host view is captured once so the clear, Cancel and Save handlers can fire haptic
    // feedback on it.
    val view = LocalView.current
    // These states are remembered without a key, so initialTrigger is read only on first
    // composition and a later value passed to the same instance does not reset them. A null
    // trigger yields empty strings, which the sheet treats as not set.
    var packageName by remember { mutableStateOf(initialTrigger?.packageName.orEmpty()) }
    var appName by remember { mutableStateOf(initialTrigger?.appName.orEmpty()) }
    var textContains by remember { mutableStateOf(initialTrigger?.textContains.orEmpty()) }
    // Controls whether the picker sheet at the end of this function is composed; it starts closed.
    var showAppPicker by remember { mutableStateOf(false) }

    // Save needs at least an app or a text filter.
    val canSave = packageName.isNotBlank() || textContains.isNotBlank()

    // Swiping the sheet away or tapping outside it routes to onDismiss, the same path as Cancel,
    // so pending edits are dropped.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.diy_trigger_notification_received),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = stringResource(R.string.diy_notification_trigger_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // App filter row: opens the app picker on tap and shows a
            // trailing clear button once an app is set.
            RoundedCardContainer {
                // The subtitle falls back to the any-app label whenever appName is blank, for
                // example when a trigger with only textContains set is opened.
                IconToggleItem(
                    iconRes = R.drawable.rounded_apps_24,
                    title = stringResource(R.string.diy_notification_trigger_app),
                    description = appName.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.diy_notification_trigger_any_app),
                    showToggle = false,
                    onClick = { showAppPicker = true },
                    trailingContent = if (packageName.isNotBlank()) {
                        {
                            // Clearing the package and app name together keeps them in step. The
                            // subtitle reverts to any app, this button is dropped on the next
                            // recomposition, and canSave then depends only on the text field.
                            IconButton(onClick = {
                                HapticUtil.performUIHaptic(view)
                                packageName = ""
                                appName = ""
                            }) {
                                androidx.compose.material3.Icon(
                                    painter = androidx.compose.ui.res.painterResource(R.drawable.rounded_close_24),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    } else null,
                )
            }

            // The raw text, spaces included, stays in state and is only trimmed at save time.
            // Because canSave uses isNotBlank, a field holding only spaces keeps Save disabled
            // when no app is chosen.
            OutlinedTextField(
                value = textContains,
                onValueChange = { textContains = it },
                label = { Text(stringResource(R.string.diy_trigger_label_text_contains_notification)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // Both buttons use weight 1f, so they split the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel fires a haptic and calls onDismiss, and nothing is passed back to the
                // caller.
                Button(
                    onClick = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceBright,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.diy_info_sheet_cancel),
                        style = MaterialTheme.typography.labelSmallEmphasized
                    )
                }
                // Save builds a new trigger from the current state, trimming only the text, while
                // the package and app name go through unchanged. For example, no app and the text
                // "  sale " saves packageName "" and textContains "sale".
                Button(
                    onClick = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        onSave(
                            Trigger.NotificationReceived(
                                packageName = packageName,
                                appName = appName,
                                textContains = textContains.trim(),
                            )
                        )
                    },
                    enabled = canSave,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = stringResource(R.string.diy_info_sheet_save),
                        style = MaterialTheme.typography.labelSmallEmphasized
                    )
                }
            }
        }
    }

    // Single-app picker; the selected app fills both package and app name.
    if (showAppPicker) {
        // Choosing an app overwrites any earlier choice and closes the picker. Dismissing the
        // picker without a choice only closes it and leaves the previous app in place.
        SingleAppSelectionSheet(
            onDismissRequest = { showAppPicker = false },
            onAppSelected = { app ->
                packageName = app.packageName
                appName = app.appName
                showAppPicker = false
            },
        )
    }
}
