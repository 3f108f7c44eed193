/*
 * Edits a custom settings action: the settings it writes, recorded rather than typed. Start takes
 * a snapshot of every setting (startRecording); the user changes settings in the system, then Stop
 * snapshots again and merges the changed keys into the list (stopRecording, at most 20 entries).
 * Entries can be removed one by one; Save hands the action with the list to onSave.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import kotlinx.coroutines.launch

/**
 * The entries list, the snapshot taken at Start and the recording state all live in remembered
 * state, and the sheet passes the state holders themselves to startRecording and stopRecording.
 * Those calls run in coroutines from the sheet's own scope, so they update what the sheet shows.
 * The button is Start while the state is IDLE and Stop in any other state. Save is enabled only in
 * IDLE, so a recording that has been started and not stopped can never be saved.
 */
@Composable
fun CustomSettingsSheet(
    action: Action.CustomSettings,
    onDismissRequest: () -> Unit,
    onSave: (Action.CustomSettings) -> Unit
) {
    // The context is read here during composition because the click lambdas that need it run
    // outside composition.
    val context = LocalContext.current
    // This scope is tied to the sheet's composition, so a recording call that is still running is
    // cancelled when the sheet is removed.
    val scope = rememberCoroutineScope()
    // The copy into a snapshot-state list makes removals and stopRecording's merges recompose the
    // sheet. With no key on remember, an action passed in later while the sheet stays open is
    // ignored.
    val entries = remember { action.entries.toMutableStateList() }
    // The snapshot is kept in state so that startRecording's result is still there when
    // stopRecording runs. It stays empty until Start is pressed.
    val beforeSnapshot = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val recordingState = remember { mutableStateOf(RecordingState.IDLE) }

    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = stringResource(R.string.diy_action_custom_settings),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.diy_custom_settings_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (recordingState.value == RecordingState.IDLE) {
                OutlinedButton(
                    onClick = { scope.launch { startRecording(context, beforeSnapshot, recordingState) } },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.diy_custom_settings_start_recording)) }
            } else {
                OutlinedButton(
                    onClick = { scope.launch { stopRecording(entries, context, beforeSnapshot, recordingState) } },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.diy_custom_settings_stop_recording)) }
            }
            // With no entries, no card is drawn, and the list saved is empty.
            if (entries.isNotEmpty()) {
                RoundedCardContainer {
                    // Tapping a row removes the first element equal to that entry. As an example,
                    // an entry whose table is named GLOBAL with value 0 is described as "global =
                    // 0".
                    entries.toList().forEach { entry ->
                        IconToggleItem(
                            title = entry.key,
                            description = "${entry.table.name.lowercase()} = ${entry.value}",
                            iconRes = R.drawable.rounded_close_24,
                            showToggle = false,
                            onClick = { entries.remove(entry) }
                        )
                    }
                }
            }
            // toList saves a plain copy of the entries rather than the live state list.
            Button(
                onClick = { onSave(action.copy(entries = entries.toList())) },
                enabled = recordingState.value == RecordingState.IDLE,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.diy_info_sheet_save)) }
        }
    }
}
