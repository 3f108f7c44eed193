/*
 * Three translate icons with identical content, each its own lambda instance. None has a content
 * description, so screen readers skip them.
 */
package com.qualario.essentials.ui.core.cards

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.ui.core.sheets.PermissionItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.qualario.essentials.R

/**
 * The drawable and the null description here match the two below, and a change here does not carry
 * over to them.
 */
internal val permissionCardTranslateIcon1: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_translate_24),
        contentDescription = null
    )
}

internal val permissionCardTranslateIcon2: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_translate_24),
        contentDescription = null
    )
}

internal val permissionCardTranslateIcon3: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_translate_24),
        contentDescription = null
    )
}

/**
 * One permission: icon, title, why it is needed ([permissionDescription], or the features in
 * [helpText]) and its action button, which reads as done once [isGranted]; the role action
 * (grant through root or Shizuku) shows while [isRoleActionAvailable] holds. Texts given as `Any`
 * are a string resource id or plain text.
 */
@Composable
fun PermissionCard(
    @DrawableRes imageVector: Int,
    title: Any,
    helpText: List<Any>,
    @StringRes actionLabelRes: Int,
    isGranted: Boolean,
    isAlertOnGranted: Boolean,
    onAction: () -> Unit,
    onHelp: (() -> Unit)?,
    @StringRes secondaryActionLabel: Int?,
    onSecondaryAction: () -> Unit,
    onSettingsClick: () -> Unit,
    @StringRes featureInstructions: Int?,
    permissionDescription: Any?,
    @StringRes roleActionLabel: Int? = null,
    isRoleActionAvailable: Boolean = false,
    onRoleAction: () -> Unit = {}
) {
    val accent = if (isGranted && !isAlertOnGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceBright)
            .clickable(onClick = onSettingsClick)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(painterResource(imageVector), contentDescription = null, tint = accent, modifier = Modifier.size(24.dp))
            Text(textOf(title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (onHelp != null) {
                IconButton(onClick = onHelp) {
                    Icon(painterResource(R.drawable.rounded_help_24), contentDescription = null)
                }
            }
        }
        permissionDescription?.let {
            Text(textOf(it), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        helpText.forEach { Text("• " + textOf(it), style = MaterialTheme.typography.bodySmall) }
        featureInstructions?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAction, enabled = !isGranted) { Text(stringResource(actionLabelRes)) }
            if (secondaryActionLabel != null) {
                OutlinedButton(onClick = onSecondaryAction) { Text(stringResource(secondaryActionLabel)) }
            }
            if (roleActionLabel != null && isRoleActionAvailable) {
                OutlinedButton(onClick = onRoleAction, enabled = !isGranted) { Text(stringResource(roleActionLabel)) }
            }
        }
    }
}

/**
 * The card of one [PermissionItem], as the settings and feature pages show it; [helpText] lists
 * what needs it.
 */
@Composable
fun PermissionCard(perm: PermissionItem, helpText: List<Any> = emptyList()) = PermissionCard(
    imageVector = perm.iconRes,
    title = perm.title,
    helpText = helpText,
    actionLabelRes = perm.actionButtonText,
    isGranted = perm.isGranted,
    isAlertOnGranted = false,
    onAction = perm.onActionClick,
    onHelp = null,
    secondaryActionLabel = perm.secondaryActionLabel,
    onSecondaryAction = { perm.secondaryAction?.invoke() },
    onSettingsClick = {},
    featureInstructions = perm.instructions,
    permissionDescription = perm.description,
    roleActionLabel = perm.roleActionText,
    isRoleActionAvailable = perm.isActionRoleAvailable,
    onRoleAction = { perm.onActionRoleClick?.invoke() }
)

@Composable
private fun textOf(value: Any): String = when (value) {
    is Int -> stringResource(value)
    else -> value.toString()
}
