/*
 * Shows a bottom sheet listing a feature's permissions, split into missing ones shown at once and
 * granted ones hidden behind a toggle. Items titled with either Shizuku string are dropped before
 * the split, so they are neither shown nor counted. The sheet closes itself once no visible
 * permission is missing. A header chip closes it and opens SettingsActivity with a flag to expand
 * its permissions section. Every card forwards its buttons to the item's own nullable callbacks.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.SettingsActivity
import com.qualario.essentials.ui.components.buttons.ListExpandToggleButton
import com.qualario.essentials.ui.core.cards.PermissionCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PermissionsBottomSheet(
    onDismissRequest: () -> Unit,
    featureTitle: Any,
    permissions: List<PermissionItem>,
    onHelpClick: () -> Unit = {}
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Starts collapsed; remember keeps it across recompositions but not after the sheet leaves
    // composition, so reopening hides the granted list again.
    var showGrantedPermissions by remember { mutableStateOf(false) }

    // Filtering happens before the split, so a hidden Shizuku item never blocks dismissal: a list
    // holding only an ungranted Shizuku item gives an empty missing list and the sheet closes at
    // once.
    val visiblePermissions = permissions.filterNot { perm ->
        perm.title == R.string.perm_shizuku_title || perm.title == R.string.perm_shizuku_grant_title
    }

    // Both lists are rebuilt on every recomposition, so when the caller passes items with updated
    // isGranted values a card moves from the missing group to the granted group without any extra
    // state.
    val missingPermissions = visiblePermissions.filter { !it.isGranted }
    val grantedPermissions = visiblePermissions.filter { it.isGranted }

    // Automatically dismiss if all permissions are granted
    LaunchedEffect(missingPermissions.isEmpty()) {
        // The effect is keyed on the emptiness flag, so it runs on first composition and again
        // each time that flag flips, not on every list change. The non-empty check uses the
        // unfiltered list, so an empty input keeps the sheet open while a Shizuku-only input
        // closes it.
        if (missingPermissions.isEmpty() && permissions.isNotEmpty()) {
            onDismissRequest()
        }
    }

    EssentialsBottomSheet(onDismissRequest) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header Section
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_section_permissions),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Order on click: haptic feedback, dismiss the sheet, then start SettingsActivity
                // from the composition's context.
                AssistChip(
                    onClick = {
                        com.qualario.essentials.utils.HapticUtil.performUIHaptic(view)
                        onDismissRequest()
                        val intent = Intent(context, SettingsActivity::class.java).apply {
                            // The key is a plain string, so SettingsActivity must read exactly
                            // this name for the flag to take effect.
                            putExtra("expand_permissions", true)
                        }
                        context.startActivity(intent)
                    },
                    label = { },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        labelColor = MaterialTheme.colorScheme.onSurface,
                        trailingIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                    border = AssistChipDefaults.assistChipBorder(enabled = true),
                    trailingIcon = { }
                )
            }

            // The container is skipped when nothing is missing, so no empty card group is drawn.
            if (missingPermissions.isNotEmpty()) {
                RoundedCardContainer {
                    // For each card a null actionLabel falls back to perm_action_enable, and a
                    // null action or secondaryAction makes its button do nothing through the safe
                    // call. The accessibility permission gets the disclosure string in place of
                    // its own description.
                    missingPermissions.forEach { perm ->
                        PermissionCard(
                            imageVector = perm.iconRes,
                            title = perm.title,
                            helpText = emptyList(),
                            actionLabelRes = perm.actionLabel ?: R.string.perm_action_enable,
                            isGranted = perm.isGranted,
                            isAlertOnGranted = false,
                            onAction = { perm.action?.invoke() },
                            onHelp = null,
                            secondaryActionLabel = perm.secondaryActionLabel,
                            onSecondaryAction = { perm.secondaryAction?.invoke() },
                            onSettingsClick = { },
                            featureInstructions = perm.instructions,
                            permissionDescription = if (perm.title == R.string.perm_accessibility_title) R.string.horyvo_accessibility_disclosure else perm.description
                        )
                    }
                }
            }

            // The toggle and its list exist only when at least one visible permission is granted;
            // if the last one is revoked, both vanish whatever showGrantedPermissions holds.
            if (grantedPermissions.isNotEmpty()) {
                ListExpandToggleButton(
                    isExpanded = showGrantedPermissions,
                    onClick = {
                        com.qualario.essentials.utils.HapticUtil.performUIHaptic(view)
                        showGrantedPermissions = !showGrantedPermissions
                    },
                    expandedTextRes = R.string.action_hide_granted,
                    collapsedTextRes = R.string.action_show_granted,
                    expandedText = stringResource(R.string.action_hide_granted),
                    collapsedText = stringResource(R.string.action_show_granted)
                )

                // Fading combined with expanding or shrinking the height lets the cards below
                // slide instead of jumping when the list opens or closes.
                AnimatedVisibility(
                    visible = showGrantedPermissions,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    RoundedCardContainer {
                        // Cards here mirror the missing list's settings, so any change to how a
                        // card is built has to be made in both places.
                        grantedPermissions.forEach { perm ->
                            PermissionCard(
                                imageVector = perm.iconRes,
                                title = perm.title,
                                helpText = emptyList(),
                                actionLabelRes = perm.actionLabel ?: R.string.perm_action_enable,
                                isGranted = perm.isGranted,
                                isAlertOnGranted = false,
                                onAction = { perm.action?.invoke() },
                                onHelp = null,
                                secondaryActionLabel = perm.secondaryActionLabel,
                                onSecondaryAction = { perm.secondaryAction?.invoke() },
                                onSettingsClick = { },
                                featureInstructions = perm.instructions,
                                permissionDescription = if (perm.title == R.string.perm_accessibility_title) R.string.horyvo_accessibility_disclosure else perm.description
                            )
                        }
                    }
                }
            }
        }
    }
}
