/*
 * Edits a device effects action: whether the effects are turned on or off, and which of them
 * (grayscale, no ambient display, dimmed wallpaper, dark theme) it covers. Save hands the action
 * to onSave.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

/**
 * The sheet holds one working copy of the action in state, and each toggle swaps that copy for one
 * with a single field changed. Fields the sheet doesn't show carry over from the action passed in.
 * Save passes the working copy as it stands, and dismissing drops it. Because remember has no key,
 * a different action passed in while the sheet is open does not replace the copy.
 */
@Composable
fun DeviceEffectsSettingsSheet(
    action: Action.DeviceEffects,
    onDismissRequest: () -> Unit,
    onSave: (Action.DeviceEffects) -> Unit
) {
    var edited by remember { mutableStateOf(action) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_device_effects), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            RoundedCardContainer {
                // Only this top toggle, which sets the on or off state, has an icon. The four
                // below it choose which effects the action covers.
                IconToggleItem(title = stringResource(R.string.diy_device_effects_enabled), iconRes = R.drawable.rounded_bed_24,
                    isChecked = edited.enabled, onCheckedChange = { edited = edited.copy(enabled = it) })
                IconToggleItem(title = stringResource(R.string.diy_device_effects_grayscale), isChecked = edited.grayscale,
                    onCheckedChange = { edited = edited.copy(grayscale = it) })
                IconToggleItem(title = stringResource(R.string.diy_device_effects_suppress_ambient), isChecked = edited.suppressAmbient,
                    onCheckedChange = { edited = edited.copy(suppressAmbient = it) })
                IconToggleItem(title = stringResource(R.string.diy_device_effects_dim_wallpaper), isChecked = edited.dimWallpaper,
                    onCheckedChange = { edited = edited.copy(dimWallpaper = it) })
                IconToggleItem(title = stringResource(R.string.diy_device_effects_night_mode), isChecked = edited.nightMode,
                    onCheckedChange = { edited = edited.copy(nightMode = it) })
            }
            // Fields the user never touched are saved with the values they had on entry.
            Button(onClick = { onSave(edited) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}
