/*
 * Edits a sound mode action: sound, vibrate or silent. Save hands the action to onSave.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip

@Composable
fun SoundModeSettingsSheet(
    action: Action.SoundMode,
    onDismissRequest: () -> Unit,
    onSave: (Action.SoundMode) -> Unit
) {
    var mode by remember { mutableStateOf(action.mode) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_sound_mode), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Action.SoundModeType.entries.forEach { option ->
                    FilterChip(
                        selected = mode == option,
                        onClick = { mode = option },
                        label = {
                            Text(stringResource(when (option) {
                                Action.SoundModeType.SOUND -> R.string.diy_sound_mode_sound
                                Action.SoundModeType.VIBRATE -> R.string.diy_sound_mode_vibrate
                                Action.SoundModeType.SILENT -> R.string.diy_sound_mode_silent
                            }))
                        }
                    )
                }
            }
            Button(onClick = { onSave(action.copy(mode = mode)) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}
