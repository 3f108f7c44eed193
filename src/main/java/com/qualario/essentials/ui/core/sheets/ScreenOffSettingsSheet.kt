/*
 * Edits a screen off action: the way the screen is locked, through the accessibility service or
 * by a power key press through the privileged shell. Save hands the action to onSave.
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
import com.qualario.essentials.domain.ScreenOffMethod

/**
 * Keeps the chosen method as local state and hands back a copy only on Save. Dismissing drops the
 * change, and Save does not close the sheet itself.
 */
@Composable
fun ScreenOffSettingsSheet(
    action: Action.ScreenOff,
    onDismissRequest: () -> Unit,
    onSave: (Action.ScreenOff) -> Unit
) {
    // Seeded once from action.method; remember has no key, so a new action passed while the sheet
    // is composed doesn't reset it.
    var method by remember { mutableStateOf(action.method) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_screen_off), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per ScreenOffMethod entry. Only ACCESSIBILITY gets its own label, and
                // every other entry shows the shell label.
                ScreenOffMethod.entries.forEach { option ->
                    FilterChip(
                        selected = method == option,
                        onClick = { method = option },
                        label = { Text(stringResource(if (option == ScreenOffMethod.ACCESSIBILITY) R.string.diy_screen_off_accessibility else R.string.diy_screen_off_shell)) }
                    )
                }
            }
            // copy changes only method, so the action's other fields pass through unchanged.
            Button(onClick = { onSave(action.copy(method = method)) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}
