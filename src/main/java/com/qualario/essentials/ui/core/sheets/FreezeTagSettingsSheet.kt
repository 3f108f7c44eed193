/*
 * Edits a freeze tag action: freeze or unfreeze, and the tags whose apps it covers, chosen from
 * the tags the user has. Save hands the action with the chosen tag ids to onSave.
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
import com.qualario.essentials.domain.model.AppTag
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

/**
 * Mode and the chosen tag ids are separate pieces of state, both seeded from the action. Only Save
 * combines them into a copy of the action, and dismissing discards them. Tag rows come from
 * availableTags, so only tags the user has can be added.
 */
@Composable
fun FreezeTagSettingsSheet(
    action: Action.FreezeTag,
    availableTags: List<AppTag>,
    onDismissRequest: () -> Unit,
    onSave: (Action.FreezeTag) -> Unit
) {
    // Mode is compared as the strings "Freeze" and "Unfreeze". Any other stored value selects
    // neither chip, but it is saved unchanged unless a chip is tapped.
    var mode by remember { mutableStateOf(action.mode) }
    // As a set, the ids cannot repeat and toggling is idempotent. Ids already in the action keep
    // their order, and newly checked ones go to the end.
    var tagIds by remember { mutableStateOf(action.tagIds.toSet()) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_freeze_tag), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = mode == "Freeze", onClick = { mode = "Freeze" }, label = { Text(stringResource(R.string.action_freeze)) })
                FilterChip(selected = mode == "Unfreeze", onClick = { mode = "Unfreeze" }, label = { Text(stringResource(R.string.action_unfreeze)) })
            }
            // With no tags, the stored ids stay in the set and are saved as they are. An id whose
            // tag no longer exists can't be unchecked here either, since it has no row.
            if (availableTags.isEmpty()) {
                Text(stringResource(R.string.diy_freeze_tag_none), style = MaterialTheme.typography.bodyMedium)
            } else {
                RoundedCardContainer {
                    availableTags.forEach { tag ->
                        IconToggleItem(
                            title = tag.name,
                            isChecked = tag.id in tagIds,
                            onCheckedChange = { tagIds = if (it) tagIds + tag.id else tagIds - tag.id }
                        )
                    }
                }
            }
            // The set becomes a list, so each id is saved at most once.
            Button(onClick = { onSave(action.copy(mode = mode, tagIds = tagIds.toList())) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}
