/*
 * Edits a "sometimes essentials" action: for each of the app's own settings it can change, a
 * switch saying whether it changes it, and the value it sets (on or off, or one of the modes and
 * clock styles). Settings left unchanged keep their value when the action runs. Save hands the
 * action to onSave.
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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

/**
 * Edits a local draft of the action. Every switch and chip replaces the draft with a copy, and
 * only Save passes it to onSave, so dismissing discards all edits. The sheet does not close itself
 * after Save.
 */
@Composable
fun SometimesEssentialsSettingsSheet(
    action: Action.SometimesEssentials,
    onDismissRequest: () -> Unit,
    onSave: (Action.SometimesEssentials) -> Unit
) {
    // Seeded once from action; remember has no key, so a different action passed while the sheet
    // stays composed is ignored.
    var a by remember { mutableStateOf(action) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            Modifier.padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.diy_action_sometimes_essentials), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            RoundedCardContainer {
                // Each row pairs a change flag with its value: the first lambda sets the flag, the
                // second sets the value.
                SwitchSetting(R.string.diy_action_notification_lighting, a.changeNotificationLighting, a.notificationLightingEnabled,
                    { a = a.copy(changeNotificationLighting = it) }, { a = a.copy(notificationLightingEnabled = it) })
                SwitchSetting(R.string.diy_se_flashlight_pulse, a.changeFlashlightPulse, a.flashlightPulseEnabled,
                    { a = a.copy(changeFlashlightPulse = it) }, { a = a.copy(flashlightPulseEnabled = it) })
                SwitchSetting(R.string.diy_se_battery_notification, a.changeBatteryNotification, a.batteryNotificationEnabled,
                    { a = a.copy(changeBatteryNotification = it) }, { a = a.copy(batteryNotificationEnabled = it) })
                SwitchSetting(R.string.diy_se_glove_mode, a.changeGloveMode, a.gloveModeEnabled,
                    { a = a.copy(changeGloveMode = it) }, { a = a.copy(gloveModeEnabled = it) })
                SwitchSetting(R.string.diy_se_sync_sound_mode_watch, a.changeSyncSoundModeWatch, a.syncSoundModeWatchEnabled,
                    { a = a.copy(changeSyncSoundModeWatch = it) }, { a = a.copy(syncSoundModeWatchEnabled = it) })
                SwitchSetting(R.string.diy_se_smart_pixels, a.changeSmartPixels, a.smartPixelsEnabled,
                    { a = a.copy(changeSmartPixels = it) }, { a = a.copy(smartPixelsEnabled = it) })
                // Modes are plain strings compared with the option text, so a stored value must
                // equal one of these strings exactly; "docked" would leave no chip selected.
                ChoiceSetting(R.string.diy_se_essentials_on_display, a.changeEssentialsOnDisplay, a.essentialsOnDisplayMode,
                    listOf("Off", "On", "Docked"), { a = a.copy(changeEssentialsOnDisplay = it) }, { a = a.copy(essentialsOnDisplayMode = it) })
                ChoiceSetting(R.string.diy_se_always_on_display, a.changeAlwaysOnDisplay, a.alwaysOnDisplayMode,
                    listOf("Off", "Dynamic", "On"), { a = a.copy(changeAlwaysOnDisplay = it) }, { a = a.copy(alwaysOnDisplayMode = it) })
                // Clock styles are stored under these upper-case names, exactly as the chips show
                // them.
                ChoiceSetting(R.string.diy_se_lock_screen_clock, a.changeLockScreenClock, a.lockScreenClockStyle,
                    listOf("DEFAULT", "METRO", "EXPRESSIVE", "PRIDE", "MONOSPACE", "BUBBLE"),
                    { a = a.copy(changeLockScreenClock = it) }, { a = a.copy(lockScreenClockStyle = it) })
            }
            // Saves the whole draft at once, including values whose change flag is off.
            Button(onClick = { onSave(a) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}

/** One on/off setting: "change it" and, while it is changed, the value it gets. */
@Composable
private fun SwitchSetting(title: Int, change: Boolean, value: Boolean, onChange: (Boolean) -> Unit, onValue: (Boolean) -> Unit) {
    // The first toggle is the change flag, and the value toggle appears only while that flag is
    // on. Turning the flag off hides the value but leaves it in the action, so turning it back on
    // shows the earlier value.
    IconToggleItem(title = stringResource(title), isChecked = change, onCheckedChange = onChange)
    if (change) {
        IconToggleItem(title = stringResource(R.string.diy_se_turn_on), isChecked = value, onCheckedChange = onValue)
    }
}

/** One setting with named values: "change it" and, while it is changed, the value it gets. */
@Composable
private fun ChoiceSetting(title: Int, change: Boolean, value: String, options: List<String>, onChange: (Boolean) -> Unit, onValue: (String) -> Unit) {
    IconToggleItem(title = stringResource(title), isChecked = change, onCheckedChange = onChange)
    // As with the switches, the choices are hidden while the change flag is off, but the chosen
    // value stays in the action.
    if (change) {
        // Scrolls sideways so long option lists, such as the six clock styles, fit in one row.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(selected = value == option, onClick = { onValue(option) }, label = { Text(option) })
            }
        }
    }
}
