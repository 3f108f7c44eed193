/*
 * One settings row: a leading icon, a title with an optional description under it, and at the end
 * optional extra content, an optional settings button and (by default) a switch. The row paints
 * its own surfaceBright background with small corners, so several rows stacked in a
 * RoundedCardContainer read as one segmented card.
 *
 * Tapping the row: with an onClick, runs onClick (the switch still reports its own changes through
 * onCheckedChange); without one, flips the switch, so the whole row is one toggle for touch and
 * screen readers. A row with neither onClick nor a switch only shows information. When disabled the
 * row is dimmed and ignores taps.
 */
package com.qualario.essentials.ui.core.cards

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

// Alpha of a disabled row, as Material uses for disabled content.
private const val DISABLED_ALPHA = 0.38f

/**
 * @param iconRes leading icon; ignored when [iconBitmap] is given. With neither, no icon is shown.
 * @param iconBitmap leading icon drawn by the caller (e.g. an app icon), in a 24 dp box.
 * @param isChecked state of the switch.
 * @param onCheckedChange called with the new state when the switch (or, without [onClick], the row)
 *   is toggled.
 * @param onClick when given, tapping the row calls this instead of toggling.
 * @param onSettingsClick when given, a settings button is shown before the switch.
 * @param showToggle whether the switch is shown.
 * @param trailingContent extra content placed after the texts, before the settings button.
 */
@Composable
fun IconToggleItem(
    title: String,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    iconBitmap: (@Composable () -> Unit)? = null,
    description: String? = null,
    isChecked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit = {},
    onClick: (() -> Unit)? = null,
    onSettingsClick: (() -> Unit)? = null,
    showToggle: Boolean = true,
    enabled: Boolean = true,
    trailingContent: (@Composable () -> Unit)? = null
) {
    // Without onClick the switch hands its input to the row, so it is not a second touch target.
    val rowToggles = onClick == null && showToggle
    val interaction = when {
        onClick != null -> Modifier.clickable(enabled = enabled, onClick = onClick)
        rowToggles -> Modifier.toggleable(
            value = isChecked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onCheckedChange
        )
        else -> Modifier
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceBright, MaterialTheme.shapes.extraSmall)
            .then(interaction)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        when {
            iconBitmap != null -> Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) { iconBitmap() }
            iconRes != null -> Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            if (!description.isNullOrEmpty()) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        trailingContent?.invoke()

        if (onSettingsClick != null) {
            IconButton(onClick = onSettingsClick, enabled = enabled) {
                Icon(
                    painter = painterResource(R.drawable.rounded_settings_24),
                    contentDescription = stringResource(R.string.content_desc_settings)
                )
            }
        }

        if (showToggle) {
            Switch(
                checked = isChecked,
                onCheckedChange = if (rowToggles) null else onCheckedChange,
                enabled = enabled
            )
        }
    }
}
