/*
 * Shows a switch that turns island icon hiding on or off and, while it is on, a row of chips that
 * choose which icon groups to hide. Both values are read once from SettingsRepository into
 * remembered state and written back on each change, so the screen and the stored settings stay in
 * step. The switch only shows as on when shell permission is held, and turning it on without that
 * permission calls onNeedPermission instead of saving.
 */
package com.qualario.essentials.ui.features.display

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.theme.shapes
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun IslandHideIconsToggle(
    viewModel: MainViewModel,
    hasShellPermission: Boolean,
    onNeedPermission: () -> Unit,
    highlighted: Boolean
) {
    val context = LocalContext.current
    val view = LocalView.current
    // remember keeps one repository for the life of this composition instead of building a new one
    // on every recomposition.
    val settings = remember { SettingsRepository(context) }

    // Stored values are read only on first composition, so changes made elsewhere show up only
    // after this leaves and re-enters composition.
    var enabled by remember {
        mutableStateOf(settings.getBoolean("island_hide_icons_enabled", false))
    }
    var selected by remember {
        mutableStateOf(settings.getIslandHideIcons())
    }

    // The stored flag can be true while permission is missing; the switch then shows off and the
    // chips stay hidden, but the stored flag is left as it is.
    val isOn = enabled && hasShellPermission

    IconToggleItem(
        iconRes = R.drawable.rounded_visibility_off_24,
        title = stringResource(R.string.island_hide_icons_title),
        isChecked = isOn,
        onCheckedChange = { isChecked ->
            HapticUtil.performVirtualKeyHaptic(view)
            if (isChecked && !hasShellPermission) {
                // Nothing is saved on this path, so the flag stays unchanged until the user tries
                // again. Turning the switch off never needs permission.
                onNeedPermission()
            } else {
                enabled = isChecked
                settings.putBoolean("island_hide_icons_enabled", isChecked)
            }
        }
    )

    if (isOn) {
        // The first item of each pair is the id kept in the saved selection; the second is only
        // its label.
        val options = listOf(
            "system" to R.string.island_hide_icon_system,
            "notifications" to R.string.island_hide_icon_notifications,
            "clock" to R.string.island_hide_icon_clock
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceBright,
                    shapes.extraSmall
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each chip toggles its own id. With a selection of clock, tapping clock empties
                // it and tapping system adds system beside clock. The whole selection is saved
                // after every tap.
                options.forEach { (id, labelRes) ->
                    FilterChip(
                        selected = selected.contains(id),
                        onClick = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            selected = if (selected.contains(id)) selected - id else selected + id
                            settings.setIslandHideIcons(selected)
                        },
                        label = { Text(stringResource(labelRes)) }
                    )
                }
            }
        }
    }
}
