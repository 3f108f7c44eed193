/*
 * One row of an action picker: the action's icon and name, highlighted when it is the chosen one.
 * A tap picks it; a configurable action ([isEnabled]) also shows a settings button that opens its
 * options.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.utils.HapticUtil

/**
 * The whole row is one clickable surface, tinted with `primaryContainer` while selected. The
 * settings button appears only when `isEnabled` is true and `onSettingsClick` is not null. With
 * the defaults, the row is just a pick target.
 */
@Composable
fun RemapActionItem(
    name: String,
    iconRes: Int,
    isSelected: Boolean,
    isEnabled: Boolean = false,
    onSettingsClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val view = LocalView.current
    Surface(
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceBright,
        modifier = Modifier.fillMaxWidth().clickable {
            // The haptic plays on the row's own view before `onClick`, so the feedback comes
            // whatever the callback then does.
            HapticUtil.performVirtualKeyHaptic(view)
            onClick()
        }
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon gets no content description because the name beside it already labels the
            // row.
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(16.dp))
            // Weight 1 makes the name take all the leftover width, which pushes the settings
            // button to the end of the row.
            Text(name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            if (isEnabled && onSettingsClick != null) {
                // The button has its own click handler. A tap on it runs `onSettingsClick`, not
                // the row's haptic and `onClick`.
                IconButton(onClick = onSettingsClick) {
                    Icon(
                        painterResource(R.drawable.rounded_settings_24),
                        contentDescription = stringResource(R.string.label_settings)
                    )
                }
            }
        }
    }
}
