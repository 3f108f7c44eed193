/*
 * Edits a dim wallpaper action: how far the wallpaper is dimmed, from 0 (not at all) to 1 (black),
 * chosen with a slider. Save hands the action with the amount to onSave.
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
import androidx.compose.runtime.mutableFloatStateOf
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem

/**
 * The amount is kept in its own float state, starting from the action's dimAmount. Save writes it
 * back with copy, so every other field of the action is kept. Dismissing without Save leaves the
 * action as it was.
 */
@Composable
fun DimWallpaperSettingsSheet(
    action: Action.DimWallpaper,
    onDismissRequest: () -> Unit,
    onSave: (Action.DimWallpaper) -> Unit
) {
    var amount by remember { mutableFloatStateOf(action.dimAmount) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_dim_wallpaper), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // The label is the amount times 100, truncated: 0.35 shows as "35%", and 0.349 would
            // show as "34%". The increment passed in is 0.05 across the 0 to 1 range.
            ConfigSliderItem(
                title = stringResource(R.string.diy_dim_amount),
                value = amount,
                onValueChange = { amount = it },
                valueRange = 0f..1f,
                increment = 0.05f,
                valueDisplay = { "${(it * 100).toInt()}%" }
            )
            // The amount goes through unchanged. Range limits come only from the slider's
            // valueRange.
            Button(onClick = { onSave(action.copy(dimAmount = amount)) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}
