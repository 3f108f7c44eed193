/*
 * Shows a bottom sheet that edits a DIY set-mode action: the user chooses whether the mode is
 * turned on or off and which mode it applies to, then receives an updated copy of the action.
 * Local state starts from initialAction. The list of modes loads once, off the main thread, from
 * ZenModeController, and nothing is listed until it arrives. Save looks up the chosen id in the
 * loaded list, so it stays disabled until the current modeId matches a loaded mode. Cancel only
 * calls onDismiss, and the only output is through onSave.
 */
package com.qualario.essentials.ui.features.audio.sheets

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.controller.ZenModeController
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.pickers.SegmentedPicker
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless toward its caller: edits stay in local state until Save passes a new Action.SetMode to
 * onSave.
 */
@Composable
fun SetModeSettingsSheet(
    initialAction: Action.SetMode,
    onDismiss: () -> Unit,
    onSave: (Action.SetMode) -> Unit
) {
    // The host view is captured once so the click handlers below can trigger haptic feedback on
    // it.
    val view = LocalView.current

    // Both editable values are seeded from initialAction, and remember has no key, so a different
    // initialAction passed in later recomposition does not reset what the user has already picked.
    var active by remember { mutableStateOf(initialAction.active) }
    var modeId by remember { mutableStateOf(initialAction.modeId) }
    // Null means the load is still running, and an empty list means no modes came back or loading
    // failed. The when block below renders these two cases differently.
    var modes by remember { mutableStateOf<List<ZenModeController.Mode>?>(null) }

    // The Unit key runs the load once each time the sheet enters composition, not on every
    // recomposition. The assignment happens back on the composition's dispatcher after the IO work
    // returns.
    LaunchedEffect(Unit) {
        modes = withContext(Dispatchers.IO) {
            // Any exception from getModes is logged and turned into an empty list, so a failed
            // load shows the empty-state message instead of crashing the sheet.
            runCatching { ZenModeController.getModes() }
                .onFailure { Log.e("SetModeSettingsSheet", "Failed to load modes", it) }
                .getOrElse { emptyList() }
        }
    }

    EssentialsBottomSheet(
        onDismissRequest = onDismiss
    ) {
        // weight with fill = false lets this column take up to the remaining height of the sheet
        // without being stretched to fill it.
        Column(
            modifier = Modifier.weight(1f, fill = false).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title
            Text(
                text = stringResource(R.string.diy_action_set_mode),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )

            // Description
            Text(
                text = stringResource(R.string.diy_set_mode_desc),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Active picker
            val turnOn = stringResource(R.string.diy_set_mode_turn_on)
            val turnOff = stringResource(R.string.diy_set_mode_turn_off)
            RoundedCardContainer(
                containerColor = MaterialTheme.colorScheme.surfaceBright
            ) {
                // The picker works on the booleans themselves. For example, tapping the turn-off
                // label calls onItemSelected(false), and that sets active to false.
                SegmentedPicker(
                    options = listOf(true, false),
                    selectedOption = active,
                    onOptionSelected = { active = it },
                    label = { if (it) turnOn else turnOff },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Binding modes to a local val gives a stable, smart-castable snapshot for the
            // branches below.
            when (val list = modes) {
                null -> {
                    // Modes are still loading
                }
                else -> {
                    // With an empty list there is nothing to select, so selectedMode stays null
                    // and Save remains disabled.
                    if (list.isEmpty()) {
                        Text(
                            text = stringResource(R.string.diy_set_mode_empty),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error
                        )
                    } else {
                        // Only this card scrolls, and its weight stops it from growing past the
                        // space left. A long list of modes therefore scrolls inside the sheet
                        // while the buttons stay visible below it.
                        RoundedCardContainer(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState()),
                            spacing = 2.dp
                        ) {
                            // Selection is matched by id. If the stored modeId matches none of the
                            // loaded modes, no row appears selected.
                            list.forEach { mode ->
                                val isSelected = modeId == mode.id
                                // The whole row and its radio button run the same handler, so
                                // tapping anywhere on the row selects that mode.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable {
                                            HapticUtil.performUIHaptic(view)
                                            modeId = mode.id
                                        }
                                        .background(MaterialTheme.colorScheme.surfaceBright)
                                        .padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    RadioButton(
                                        selected = isSelected,
                                        onClick = {
                                            HapticUtil.performUIHaptic(view)
                                            modeId = mode.id
                                        }
                                    )
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = mode.name,
                                            style = MaterialTheme.typography.bodyLarge,
                                            color = if (isSelected)
                                                MaterialTheme.colorScheme.onSurface
                                            else
                                                MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        // Disabled modes can still be selected and saved; they
                                        // only get an extra label line.
                                        if (!mode.isEnabled) {
                                            Text(
                                                text = stringResource(R.string.diy_set_mode_disabled),
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel discards the local edits by only calling onDismiss.
                Button(
                    onClick = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceBright,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ),
                    modifier = Modifier.weight(1f)
                ) {
                    // Uses the platform's own cancel string, not an app resource.
                    Text(text = stringResource(android.R.string.cancel))
                }

                // Recomputed on every recomposition. It is null while modes are loading, when the
                // list is empty, or when modeId matches no mode. For example, if the saved id
                // belongs to a mode that is no longer listed, Save stays disabled until the user
                // picks a row.
                val selectedMode = modes?.firstOrNull { it.id == modeId }
                Button(
                    onClick = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        if (selectedMode != null) {
                            // copy keeps every other field of initialAction. modeName is taken
                            // from the loaded mode, so a mode renamed since the last save is
                            // stored under its current name. This sheet does not call onDismiss
                            // after saving.
                            onSave(
                                initialAction.copy(
                                    modeId = selectedMode.id,
                                    modeName = selectedMode.name,
                                    active = active
                                )
                            )
                        }
                    },
                    enabled = selectedMode != null,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(text = stringResource(R.string.diy_action_save))
                }
            }
        }
    }
}
