/*
 * The sheets the automation editor opens to choose what starts or holds an automation: the list
 * of triggers or states, and the small sheets that set one up (a schedule's time and days, a Wi-Fi
 * network, a paired Bluetooth device, a time period, a battery range). The notification and
 * location triggers have sheets of their own (NotificationTriggerSheet, LocationTriggerSheet).
 * Each sheet hands the finished trigger or state to onSave.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.BluetoothPairedDevicesUtil
import java.text.DateFormatSymbols
import java.util.Calendar

/** The triggers the editor offers, in order; those with details open their sheet when picked. */
internal val triggerChoices: List<Trigger> = listOf(
    Trigger.Schedule(8, 0),
    Trigger.NotificationReceived(),
    Trigger.ArriveAtLocation(0.0, 0.0, 150f),
    Trigger.LeaveLocation(0.0, 0.0, 150f),
    Trigger.ChargerConnected,
    Trigger.AndroidAutoConnected,
    Trigger.AndroidAutoDisconnected,
    Trigger.WifiConnected(""),
    Trigger.WifiDisconnected(""),
    Trigger.BluetoothConnected("", ""),
    Trigger.BluetoothDisconnected("", ""),
    Trigger.DndOn,
    Trigger.DndOff
)

/** The states the editor offers. */
internal val stateChoices: List<State> = listOf(
    State.TimePeriod(22, 0, 7, 0),
    State.BatteryLevel(0, 20),
    State.CalendarEvent()
)

/** A list of [choices] (triggers or states) by title and icon; [onPick] gets the one tapped. */
@Composable
internal fun <T : Any> ChoiceListSheet(
    title: String,
    choices: List<T>,
    titleOf: (T) -> Int,
    iconOf: (T) -> Int,
    onDismiss: () -> Unit,
    onPick: (T) -> Unit
) {
    // The sheet does not close when a choice is tapped: onPick gets the choice and the caller
    // decides what to open or close next. The column scrolls, so a long list such as the thirteen
    // triggers can outgrow the sheet.
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Titles and icons come from the caller's titleOf and iconOf lookups, so the same
            // sheet lists triggers or states. The icon has no content description and is
            // decorative only.
            choices.forEach { choice ->
                ListItem(
                    headlineContent = { Text(stringResource(titleOf(choice))) },
                    leadingContent = { Icon(painterResource(iconOf(choice)), contentDescription = null) },
                    modifier = Modifier.clickable { onPick(choice) }
                )
            }
        }
    }
}

/** Day chips in the week's order, java.util.Calendar numbering; none chosen means every day. */
@Composable
private fun DayChips(days: Set<Int>, onChange: (Set<Int>) -> Unit) {
    // shortWeekdays is indexed by the Calendar day constants, SUNDAY = 1 through SATURDAY = 7, so
    // names[day] needs no offset. Both lookups are remembered and read once per composition.
    val names = remember { DateFormatSymbols.getInstance().shortWeekdays }
    val first = remember { Calendar.getInstance().firstDayOfWeek }
    // The chips start at the locale's first day and wrap around. With Monday (2) first: it = 0
    // gives (1 + 0) % 7 + 1 = 2, Monday, and it = 6 gives (1 + 6) % 7 + 1 = 1, Sunday, which comes
    // last. A tap hands onChange a new set with that day added or removed, so the caller's state
    // gets a fresh value.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        (0 until 7).map { ((first - 1 + it) % 7) + 1 }.forEach { day ->
            FilterChip(
                selected = day in days,
                onClick = { onChange(if (day in days) days - day else days + day) },
                label = { Text(names[day]) }
            )
        }
    }
}

/**
 * This is the layout the setup sheets share: padding, a bold title from a string resource, then
 * the content spaced 12dp apart. It does not scroll by itself.
 */
@Composable
private fun SheetColumn(title: Int, content: @Composable () -> Unit) {
    Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * This emits a label and two sliders straight into the caller's column, with no container of its
 * own, so they take SheetColumn's spacing.
 */
@Composable
private fun TimeSliders(label: Int, hour: Float, minute: Float, onHour: (Float) -> Unit, onMinute: (Float) -> Unit) {
    // The float values are cut to ints and zero-padded. Hour 8.0 and minute 5.0 show as "08:05"
    // after the label.
    Text("${stringResource(label)} %02d:%02d".format(hour.toInt(), minute.toInt()), style = MaterialTheme.typography.titleMedium)
    // The hour moves in whole steps from 0 to 23.
    ConfigSliderItem(title = stringResource(R.string.diy_hour), value = hour, onValueChange = onHour, valueRange = 0f..23f, increment = 1f)
    // The minute moves in steps of 5, from 0 to 55.
    ConfigSliderItem(title = stringResource(R.string.diy_minute), value = minute, onValueChange = onMinute, valueRange = 0f..55f, increment = 5f)
}

/** A schedule: the time and the days it fires. */
@Composable
internal fun ScheduleTriggerSheet(initial: Trigger.Schedule, onDismiss: () -> Unit, onSave: (Trigger) -> Unit) {
    // The sliders work in Float, so the values are held as floats and turned back into ints on
    // save. remember has no key, so the state is seeded from initial once and keeps the user's
    // edits while the sheet stays composed.
    var hour by remember { mutableFloatStateOf(initial.hour.toFloat()) }
    var minute by remember { mutableFloatStateOf(initial.minute.toFloat()) }
    var days by remember { mutableStateOf(initial.days) }
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        SheetColumn(R.string.diy_trigger_schedule) {
            TimeSliders(R.string.diy_at, hour, minute, { hour = it }, { minute = it })
            DayChips(days) { days = it }
            // Save builds a new Schedule from the current values. Closing the sheet is left to the
            // caller.
            Button(onClick = { onSave(Trigger.Schedule(hour.toInt(), minute.toInt(), days)) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}

/** A Wi-Fi trigger: the network's name, or any network when left blank. */
@Composable
internal fun WifiTriggerSheet(initial: Trigger, onDismiss: () -> Unit, onSave: (Trigger) -> Unit) {
    // This decides which type save rebuilds. Any initial that is not WifiConnected is saved as
    // WifiDisconnected.
    val connected = initial is Trigger.WifiConnected
    // The field starts with the SSID of whichever Wi-Fi type initial is, or empty for any other
    // trigger.
    var ssid by remember { mutableStateOf((initial as? Trigger.WifiConnected)?.ssid ?: (initial as? Trigger.WifiDisconnected)?.ssid ?: "") }
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        // The title is the trigger's own string resource, so one sheet serves both the connect and
        // the disconnect trigger.
        SheetColumn(initial.title) {
            OutlinedTextField(
                value = ssid,
                onValueChange = { ssid = it },
                label = { Text(stringResource(R.string.diy_wifi_ssid)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The name is trimmed on save, so spaces typed before or after it are dropped.
            Button(
                onClick = { onSave(if (connected) Trigger.WifiConnected(ssid.trim()) else Trigger.WifiDisconnected(ssid.trim())) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.diy_info_sheet_save)) }
        }
    }
}

/** A Bluetooth trigger: one of the paired devices, or any device. */
@Composable
internal fun BluetoothTriggerSheet(initial: Trigger, onDismiss: () -> Unit, onSave: (Trigger) -> Unit) {
    val context = LocalContext.current
    // The paired devices are read once while the sheet stays composed. A device paired meanwhile
    // appears only when the sheet is opened again.
    val devices = remember { BluetoothPairedDevicesUtil.getPairedDevices(context) }
    val connected = initial is Trigger.BluetoothConnected
    // A tap saves at once, as there is no separate Save button. The type follows initial the same
    // way as the Wi-Fi sheet: anything but BluetoothConnected becomes BluetoothDisconnected.
    fun pick(address: String, name: String) =
        onSave(if (connected) Trigger.BluetoothConnected(address, name) else Trigger.BluetoothDisconnected(address, name))
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        SheetColumn(initial.title) {
            // This row is always listed, even when no devices are paired. It passes an empty
            // address and name.
            ListItem(headlineContent = { Text(stringResource(R.string.diy_bluetooth_any_device)) }, modifier = Modifier.clickable { pick("", "") })
            // Each row shows the device's name over its address, and a tap saves both.
            devices.forEach { device ->
                ListItem(
                    headlineContent = { Text(device.name) },
                    supportingContent = { Text(device.address) },
                    modifier = Modifier.clickable { pick(device.address, device.name) }
                )
            }
        }
    }
}

/** A time period: start, end and days. */
@Composable
internal fun TimePeriodStateSheet(initial: State.TimePeriod, onDismiss: () -> Unit, onSave: (State) -> Unit) {
    // The four time parts are kept as separate float states, one per slider.
    var startHour by remember { mutableFloatStateOf(initial.startHour.toFloat()) }
    var startMinute by remember { mutableFloatStateOf(initial.startMinute.toFloat()) }
    var endHour by remember { mutableFloatStateOf(initial.endHour.toFloat()) }
    var endMinute by remember { mutableFloatStateOf(initial.endMinute.toFloat()) }
    var days by remember { mutableStateOf(initial.days) }
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        // Unlike the other sheets, this one wraps its content in a scrolling column. Two time
        // blocks plus the day chips can be taller than the sheet.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SheetColumn(R.string.diy_state_time_period) {
                TimeSliders(R.string.diy_from, startHour, startMinute, { startHour = it }, { startMinute = it })
                TimeSliders(R.string.diy_until, endHour, endMinute, { endHour = it }, { endMinute = it })
                DayChips(days) { days = it }
                // The end may come before the start, as in the default 22:00 to 07:00. The values
                // go into TimePeriod unchanged.
                Button(
                    onClick = { onSave(State.TimePeriod(startHour.toInt(), startMinute.toInt(), endHour.toInt(), endMinute.toInt(), days)) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.diy_info_sheet_save)) }
            }
        }
    }
}

/** A battery level range, in percent; the lower end never passes the upper. */
@Composable
internal fun BatteryLevelStateSheet(initial: State.BatteryLevel, onDismiss: () -> Unit, onSave: (State) -> Unit) {
    // The two ends are held as floats for the sliders and cut to ints on save.
    var min by remember { mutableFloatStateOf(initial.minLevel.toFloat()) }
    var max by remember { mutableFloatStateOf(initial.maxLevel.toFloat()) }
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        SheetColumn(R.string.diy_state_battery_level) {
            // Raising the minimum above the maximum drags the maximum up with it. With max at 40,
            // moving min to 60 sets both to 60.
            ConfigSliderItem(title = stringResource(R.string.diy_battery_min), value = min, onValueChange = { min = it; if (max < it) max = it },
                valueRange = 0f..100f, increment = 5f, valueDisplay = { "${it.toInt()}%" })
            // This mirrors the minimum slider: lowering the maximum below the minimum pulls the
            // minimum down to it. With min at 30, moving max to 10 sets both to 10.
            ConfigSliderItem(title = stringResource(R.string.diy_battery_max), value = max, onValueChange = { max = it; if (min > it) min = it },
                valueRange = 0f..100f, increment = 5f, valueDisplay = { "${it.toInt()}%" })
            // The sliders step in 5s across 0 to 100, so the saved percentages are whole numbers
            // within that range.
            Button(onClick = { onSave(State.BatteryLevel(min.toInt(), max.toInt())) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diy_info_sheet_save))
            }
        }
    }
}
