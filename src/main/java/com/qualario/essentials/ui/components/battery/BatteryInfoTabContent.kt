/*
 * Builds the battery information tab from one BatteryDetails snapshot. It stacks cards for state
 * of health, health, charging, technical specs and thermals, then adds charging-tile options and
 * privilege prompts. Most rows are optional: null fields drop their row, and so do non-positive
 * readings where a row filters them out. isLoadingAdvanced swaps out or hides the rows that come
 * from the slower advanced readings. Capacity, current and voltage readings are scaled inline by
 * dividing oversized values by 1000, while the tile-mode and auto-reset choices are saved through
 * SettingsRepository. The reset and grant buttons call shell or Shizuku helpers and invoke
 * onRefresh only when those calls report success, so the caller can reload the snapshot.
 */
package com.qualario.essentials.ui.components.battery

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.components.buttons.ListExpandToggleButton
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.pickers.MultiSegmentedPicker
import com.qualario.essentials.ui.theme.shapes
import com.qualario.essentials.utils.BatteryStatsUtil
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.utils.ShizukuUtils
import com.qualario.essentials.utils.battery.BatteryDetails
import com.qualario.essentials.utils.battery.BatteryInfoUtil
import java.util.Locale
import kotlin.math.abs

/**
 * Keeps no battery state of its own: the caller owns batteryDetails and decides when to reload it,
 * and onRefresh defaults to a no-op. Sections are emitted in a fixed order into the caller's
 * layout, so the caller sets how they scroll or stack.
 */
@Composable
fun BatteryInfoTabContent(
    batteryDetails: BatteryDetails,
    isLoadingAdvanced: Boolean,
    onRefresh: () -> Unit = {}
) {
    // Context is captured here because the click lambdas and SettingsRepository below need it
    // outside composable scope.
    val context = LocalContext.current
    // The view is used only to fire haptic feedback from the reset and grant buttons.
    val view = LocalView.current

    // Section 1: Overall Health Card (only visible if supported)
    batteryDetails.stateOfHealth?.let { soh ->
        RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
            // The whole card is skipped when stateOfHealth is null. 80 is the colour threshold: a
            // health of 92 is drawn in the primary colour, while 79 switches the number, ring and
            // icon to the error colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surfaceBright,
                        shape = shapes.extraSmall
                    )
                    .padding(16.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.label_battery_state_of_health),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "$soh%",
                        style = MaterialTheme.typography.displaySmall,
                        color = if (soh >= 80) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold
                    )
                }
                Box(
                    modifier = Modifier.size(64.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The ring fills as a fraction of 100, so a health of 92 gives progress 0.92.
                    // The heart icon is centred on top of the ring inside the same 64 dp box.
                    CircularProgressIndicator(
                        progress = { soh / 100f },
                        modifier = Modifier.size(64.dp),
                        color = if (soh >= 80) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        strokeWidth = 6.dp,
                        trackColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Icon(
                        painter = painterResource(R.drawable.rounded_ecg_heart_24),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (soh >= 80) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }

    // Section 2: Health
    SectionHeaderTitle(R.string.label_battery_section_health)
    RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
        // The health code is turned into text by BatteryInfoUtil.formatHealth rather than shown
        // raw.
        InfoDetailRow(
            titleRes = R.string.label_battery_health,
            value = BatteryInfoUtil.formatHealth(batteryDetails.health),
            iconRes = R.drawable.rounded_ecg_heart_24
        )
        // The temperature is divided by 10 before display, so a reading of 315 becomes 31.5 °C. It
        // is formatted with the composition's locale, so the decimal separator follows the user.
        InfoDetailRow(
            titleRes = R.string.label_battery_temperature,
            value = String.format(
                LocalLocale.current.platformLocale,
                "%.1f °C",
                batteryDetails.temperature / 10f
            ),
            iconRes = R.drawable.rounded_device_thermostat_24
        )

        // While advanced data loads, one indicator stands in for the capacity, capacity health and
        // cycle count rows.
        if (isLoadingAdvanced) {
            BatteryLoadingIndicatorCard()
        } else {
            val cycleCountVal = batteryDetails.cycleCount
            val chargeFullVal = batteryDetails.chargeFull
            val chargeFullDesignVal = batteryDetails.chargeFullDesign

            // Capacity
            if (chargeFullVal != null && chargeFullDesignVal != null && chargeFullVal > 0 && chargeFullDesignVal > 0) {
                // One of three capacity layouts is chosen. Both values give "full / design mAh",
                // design only or full only give a single number, and neither gives no row. A value
                // above 10000 is divided by 1000, so 4500000 shows as 4500 while 4500 is left as
                // is.
                val fullMah = if (chargeFullVal > 10000) chargeFullVal / 1000 else chargeFullVal
                val designMah = if (chargeFullDesignVal > 10000) chargeFullDesignVal / 1000 else chargeFullDesignVal
                InfoDetailRow(
                    titleRes = R.string.label_battery_capacity,
                    value = "$fullMah / $designMah mAh",
                    iconRes = R.drawable.battery_android_frame_shield_24px
                )
            } else if (chargeFullDesignVal != null && chargeFullDesignVal > 0) {
                val designMah = if (chargeFullDesignVal > 10000) chargeFullDesignVal / 1000 else chargeFullDesignVal
                InfoDetailRow(
                    titleRes = R.string.label_battery_capacity,
                    value = "$designMah mAh",
                    iconRes = R.drawable.battery_android_frame_shield_24px
                )
            } else if (chargeFullVal != null && chargeFullVal > 0) {
                val fullMah = if (chargeFullVal > 10000) chargeFullVal / 1000 else chargeFullVal
                InfoDetailRow(
                    titleRes = R.string.label_battery_capacity,
                    value = "$fullMah mAh",
                    iconRes = R.drawable.battery_android_frame_shield_24px
                )
            }

            // Battery Capacity Health (Current Full / Design * 100)
            if (chargeFullVal != null && chargeFullDesignVal != null && chargeFullDesignVal > 0) {
                // The ratio uses the raw, unscaled values and needs only a positive design
                // capacity, so a full charge of 0 still yields a 0.0 % row. For example, 4000000 /
                // 5000000 gives 80.0 %. The doubled percent sign in the pattern prints a literal
                // percent.
                val healthPct = (chargeFullVal.toDouble() / chargeFullDesignVal.toDouble()) * 100.0
                InfoDetailRow(
                    titleRes = R.string.label_battery_capacity_health,
                    value = String.format(Locale.getDefault(), "%.1f %%", healthPct),
                    iconRes = R.drawable.rounded_ecg_heart_24
                )
            }

            // A cycle count of zero is still shown; only null hides this row.
            if (cycleCountVal != null) {
                InfoDetailRow(
                    titleRes = R.string.label_battery_cycle_count,
                    value = cycleCountVal.toString(),
                    iconRes = R.drawable.rounded_cycle_24
                )
            }
        }
    }

    // Section 3: Charging
    val isPlugged = batteryDetails.plugged > 0
    SectionHeaderTitle(R.string.label_battery_section_charging)
    RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
        InfoDetailRow(
            titleRes = R.string.label_battery_mode,
            value = BatteryInfoUtil.formatPlugged(batteryDetails.plugged),
            iconRes = R.drawable.rounded_cable_24
        )

        // The charging details collapse with an animation when plugged is 0 or below. The mode row
        // above stays visible either way.
        AnimatedVisibility(
            visible = isPlugged,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp)
            ) {
                // The loading indicator appears here only while plugged in, because the whole
                // column is hidden otherwise.
                if (isLoadingAdvanced) {
                    BatteryLoadingIndicatorCard()
                } else {
                    batteryDetails.chargingPolicy?.let { policy ->
                        InfoDetailRow(
                            titleRes = R.string.label_battery_charging_policy,
                            value = BatteryInfoUtil.formatChargingPolicy(policy),
                            iconRes = R.drawable.rounded_info_24
                        )
                    }

                    // A maximum current of zero or below is treated as absent. Readings above
                    // 10000 are divided by 1000, so 3000000 shows as 3000 mA.
                    batteryDetails.maxChargingCurrent?.takeIf { it > 0 }?.let { current ->
                        val currentMa = if (current > 10000) current / 1000 else current
                        InfoDetailRow(
                            titleRes = R.string.label_battery_max_current,
                            value = "$currentMa mA",
                            iconRes = R.drawable.rounded_power_input_24
                        )
                    }

                    // Voltage uses a higher cut-off of 100000. Values up to that, such as 9000,
                    // pass through unchanged, while 9000000 becomes 9000 mV.
                    batteryDetails.maxChargingVoltage?.takeIf { it > 0 }?.let { voltage ->
                        val voltageMv = if (voltage > 100000) voltage / 1000 else voltage
                        InfoDetailRow(
                            titleRes = R.string.label_battery_max_voltage,
                            value = "$voltageMv mV",
                            iconRes = R.drawable.rounded_power_input_24
                        )
                    }

                    // Charge time remaining (on supported devices)
                    batteryDetails.chargeTimeRemainingMs?.let { ms ->
                        InfoDetailRow(
                            titleRes = R.string.label_battery_charge_time_remaining,
                            value = BatteryInfoUtil.formatChargeTimeRemaining(ms),
                            iconRes = R.drawable.battery_android_frame_bolt_24px
                        )
                    }
                }
            }
        }
    }

    // Section 4: Technical Specs
    SectionHeaderTitle(R.string.label_battery_section_specs)
    RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
        // Voltage and technology come from the basic snapshot and are shown even while advanced
        // data loads.
        InfoDetailRow(
            titleRes = R.string.label_battery_voltage,
            value = "${batteryDetails.voltage} mV",
            iconRes = R.drawable.rounded_power_input_24
        )

        InfoDetailRow(
            titleRes = R.string.label_battery_technology,
            value = batteryDetails.technology,
            iconRes = R.drawable.rounded_memory_alt_24
        )

        // Unlike the health card, no loading indicator is shown here; the advanced rows are simply
        // left out until loading ends.
        if (!isLoadingAdvanced) {
            // Charge counter
            batteryDetails.chargeCounter?.takeIf { it > 0 }?.let { counter ->
                val counterMah = if (counter > 10000) counter / 1000 else counter
                // Counter values above 10000 are divided by 1000 before display, matching the
                // capacity rows, and a counter of zero or below produces no row.
                InfoDetailRow(
                    titleRes = R.string.label_battery_charge_counter,
                    value = "$counterMah mAh",
                    iconRes = R.drawable.battery_android_frame_4_24px
                )
            }

            // Real-time current (on supported devices)
            batteryDetails.currentNowMa?.let { currentNow ->
                InfoDetailRow(
                    titleRes = R.string.label_battery_current_now,
                    value = "$currentNow mA",
                    iconRes = R.drawable.rounded_power_input_24
                )
            }

            // Average discharge/charging current (on supported devices)
            batteryDetails.currentAvgMa?.let { currentAvg ->
                InfoDetailRow(
                    titleRes = R.string.label_battery_current_avg,
                    value = "$currentAvg mA",
                    iconRes = R.drawable.rounded_power_input_24
                )
            }

            // Remaining energy (on supported devices)
            batteryDetails.remainingEnergyMwh?.let { energy ->
                InfoDetailRow(
                    titleRes = R.string.label_battery_remaining_energy,
                    value = "$energy mWh",
                    iconRes = R.drawable.battery_android_frame_4_24px
                )
            }

            // Remaining time based on charge counter and average current
            val counterMah = batteryDetails.chargeCounter?.let { if (it > 10000) it / 1000 else it }
            // The sign of the average current is dropped, so a negative reading still gives a
            // positive rate. Zero is filtered out, so the division below never divides by zero.
            val currentAvgMa = batteryDetails.currentAvgMa?.let { abs(it) }?.takeIf { it > 0 }

            // The estimate is the charge counter divided by the average current. For example, 3000
            // mAh at 800 mA gives 3.75 h, shown as "3h 45m". 3000 at 600 gives exactly 5.0 and
            // shows "5h", because a zero minutes part is dropped.
            if (counterMah != null && counterMah > 0 && currentAvgMa != null) {
                val hours = counterMah.toDouble() / currentAvgMa
                val formatted = if (hours >= 1.0) {
                    val h = hours.toInt()
                    // Minutes are the fractional hour times 60, truncated, so 3.75 h yields 45 and
                    // 3.999 h yields 59 rather than rounding up to the next hour.
                    val m = ((hours - h) * 60).toInt()
                    if (m > 0) "${h}h ${m}m" else "${h}h"
                } else {
                    // Under an hour, the value is shown in whole minutes, truncated and raised to
                    // at least 1, so a tiny estimate never reads "0m". 300 mAh at 1200 mA gives
                    // 0.25 h, shown as "15m".
                    val m = (hours * 60).toInt().coerceAtLeast(1)
                    "${m}m"
                }
                InfoDetailRow(
                    titleRes = R.string.label_battery_avg_remaining,
                    value = formatted,
                    iconRes = R.drawable.rounded_av_timer_24
                )
            }

            // Detailed Identity Info
            batteryDetails.manufacturingDate?.let { ts ->
                val (formatted, isFuture) = BatteryInfoUtil.formatDate(ts)
                // formatDate returns the text plus a flag. When the flag is true, the alert icon
                // replaces the info icon.
                InfoDetailRow(
                    titleRes = R.string.label_battery_manufacturing_date,
                    value = formatted,
                    iconRes = if (isFuture) R.drawable.rounded_release_alert_24 else R.drawable.rounded_info_24
                )
            }

            // The first-use date follows the same formatting and icon rule as the manufacturing
            // date.
            batteryDetails.firstUsageDate?.let { ts ->
                val (formatted, isFuture) = BatteryInfoUtil.formatDate(ts)
                InfoDetailRow(
                    titleRes = R.string.label_battery_first_usage_date,
                    value = formatted,
                    iconRes = if (isFuture) R.drawable.rounded_release_alert_24 else R.drawable.rounded_info_24
                )
            }

            // Blank or whitespace-only serials are hidden just like null ones.
            batteryDetails.serialNumber?.takeIf { it.isNotBlank() }?.let { serial ->
                InfoDetailRow(
                    titleRes = R.string.label_battery_serial_number,
                    value = serial,
                    iconRes = R.drawable.rounded_info_24
                )
            }

            batteryDetails.partStatus?.let { status ->
                InfoDetailRow(
                    titleRes = R.string.label_battery_part_status,
                    value = BatteryInfoUtil.formatPartStatus(status),
                    iconRes = R.drawable.battery_android_frame_shield_24px
                )
            }
        }
    }

// Section 5: Thermal details
    batteryDetails.thermalInfo?.takeIf { it.items.isNotEmpty() }?.let { thermal ->
        SectionHeaderTitle(R.string.label_thermal_system_thermals)
        // The whole section, header included, is skipped when thermal info is null or its item
        // list is empty. Within it, each of the CPU, GPU and skin readings is optional.
        RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
            // Thermal values are printed as given with the US locale, so they always use a dot as
            // the decimal separator, unlike the battery temperature row.
            thermal.maxCpuTemp?.let { temp ->
                InfoDetailRow(
                    titleRes = R.string.label_thermal_cpu,
                    value = String.format(java.util.Locale.US, "%.1f °C", temp),
                    iconRes = R.drawable.rounded_memory_alt_24
                )
            }
            thermal.maxGpuTemp?.let { temp ->
                InfoDetailRow(
                    titleRes = R.string.label_thermal_gpu,
                    value = String.format(java.util.Locale.US, "%.1f °C", temp),
                    iconRes = R.drawable.rounded_memory_alt_24
                )
            }
            thermal.skinTemp?.let { temp ->
                InfoDetailRow(
                    titleRes = R.string.label_thermal_skin,
                    value = String.format(java.util.Locale.US, "%.1f °C", temp),
                    iconRes = R.drawable.rounded_device_thermostat_24
                )
            }

            // Throttling Status
            val throttlingStatusLabel = when (thermal.maxThrottlingStatus) {
                // Status codes 0 to 6 map to increasingly severe labels. Any other value falls
                // back to the "none" label.
                0 -> stringResource(R.string.label_thermal_status_none)
                1 -> stringResource(R.string.label_thermal_status_light)
                2 -> stringResource(R.string.label_thermal_status_moderate)
                3 -> stringResource(R.string.label_thermal_status_severe)
                4 -> stringResource(R.string.label_thermal_status_critical)
                5 -> stringResource(R.string.label_thermal_status_emergency)
                6 -> stringResource(R.string.label_thermal_status_shutdown)
                else -> stringResource(R.string.label_thermal_status_none)
            }

            // Any status above 0 switches the row to the alert icon.
            InfoDetailRow(
                titleRes = R.string.label_thermal_throttling_status,
                value = throttlingStatusLabel,
                iconRes = if (thermal.maxThrottlingStatus > 0) R.drawable.rounded_release_alert_24 else R.drawable.rounded_device_thermostat_24
            )
        }
    }

    // Section 6: Interactive Charging Toggles settings
    var showSettings by remember { mutableStateOf(false) }
    // The settings block below is composed only while expanded, so collapsing it discards the
    // state remembered inside it.
    ListExpandToggleButton(
        isExpanded = showSettings,
        onClick = { showSettings = !showSettings },
        expandedTextRes = R.string.action_charging_qs_tile_options,
        collapsedTextRes = null
    )

    if (showSettings) {
        // These remembers live inside the if, so each expansion re-reads the three toggles from
        // the repository. A key that was never saved defaults to true.
        val settingsRepository = remember { SettingsRepository(context) }
        var enableAdaptive by remember { 
            mutableStateOf(settingsRepository.getBoolean("charge_opt_toggle_adaptive", true))
        }
        var enableLimit by remember { 
            mutableStateOf(settingsRepository.getBoolean("charge_opt_toggle_limit", true))
        }
        var enableDeactivated by remember { 
            mutableStateOf(settingsRepository.getBoolean("charge_opt_toggle_deactivated", true))
        }

        val items = listOf("deactivated", "adaptive", "limit")
        // The set is rebuilt only when one of the three flags changes, so the picker gets the same
        // set between unrelated recompositions.
        val selectedItems = remember(enableDeactivated, enableAdaptive, enableLimit) {
            buildSet {
                if (enableDeactivated) add("deactivated")
                if (enableAdaptive) add("adaptive")
                if (enableLimit) add("limit")
            }
        }

        RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surfaceBright,
                        shape = shapes.extraSmall
                    )
                    .padding(16.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = stringResource(R.string.charge_opt_long_press_desc),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Text(
                    text = stringResource(R.string.charge_opt_long_press_title),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )

                MultiSegmentedPicker(
                    items = items,
                    selectedItems = selectedItems,
                    onItemsSelected = { newSelection ->
                        // At least two modes must stay selected
                        if (newSelection.size >= 2) {
                            // A selection with fewer than two entries is ignored entirely, so both
                            // the state and the stored keys keep their previous values. For
                            // example, deselecting "limit" from {adaptive, limit} changes nothing.
                            enableDeactivated = newSelection.contains("deactivated")
                            enableAdaptive = newSelection.contains("adaptive")
                            enableLimit = newSelection.contains("limit")

                            // All three keys are written on every accepted change, not just the
                            // one that flipped, so the stored values always match the state above.
                            settingsRepository.putBoolean("charge_opt_toggle_deactivated", enableDeactivated)
                            settingsRepository.putBoolean("charge_opt_toggle_adaptive", enableAdaptive)
                            settingsRepository.putBoolean("charge_opt_toggle_limit", enableLimit)
                        }
                    },
                    labelProvider = { item ->
                        when (item) {
                            "deactivated" -> context.getString(R.string.deactivated)
                            "adaptive" -> context.getString(R.string.adaptive_charging)
                            "limit" -> context.getString(R.string.limit_to_80)
                            else -> ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Reset Battery Statistics section
        val isShellAvailableForReset = ShellUtils.isAvailable(context) && ShellUtils.hasPermission(context)
        // The reset card appears only when the shell helper is both available and permitted. The
        // check runs on each recomposition rather than being remembered.
        if (isShellAvailableForReset) {
            RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = MaterialTheme.colorScheme.surfaceBright,
                            shape = shapes.extraSmall
                        )
                        .padding(16.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = stringResource(R.string.label_reset_battery_stats_title),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(R.string.label_reset_battery_stats_desc),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Haptic feedback fires before the reset call. onRefresh runs only when
                    // resetStats returns true, so a failed reset leaves the shown data as it was.
                    Button(
                        onClick = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            if (BatteryStatsUtil.resetStats(context)) {
                                onRefresh()
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = stringResource(R.string.label_reset_battery_stats_button))
                    }
                }

                // Auto-reset Toggle
                var autoResetEnabled by remember {
                    // This defaults to off when never saved. Each toggle writes straight to the
                    // repository, and the value is read again whenever this settings block is
                    // expanded.
                    mutableStateOf(settingsRepository.getBoolean("auto_reset_battery_stats", false))
                }
                com.qualario.essentials.ui.core.cards.IconToggleItem(
                    iconRes = R.drawable.rounded_cycle_24,
                    title = stringResource(R.string.label_auto_reset_battery_stats_title),
                    description = stringResource(R.string.label_auto_reset_battery_stats_desc),
                    isChecked = autoResetEnabled,
                    onCheckedChange = { isChecked ->
                        autoResetEnabled = isChecked
                        settingsRepository.putBoolean("auto_reset_battery_stats", isChecked)
                    }
                )
            }
        }
    }

    // Section 7: Privileges & Permissions
    val hasStatsPerm = BatteryInfoUtil.hasBatteryStatsPermission(context)
    // This is the same shell check as the reset card. It is computed again outside the expanded
    // block because this card shows regardless of showSettings.
    val isShellAvailable = ShellUtils.isAvailable(context) && ShellUtils.hasPermission(context)
    // The grant card is offered only when the stats permission is missing and neither state of
    // health nor cycle count was read. The device must also run UPSIDE_DOWN_CAKE or newer.
    val showShizukuGrantCard = !hasStatsPerm && batteryDetails.stateOfHealth == null && batteryDetails.cycleCount == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    
    if (showShizukuGrantCard && isShellAvailable) {
        RoundedCardContainer(modifier = Modifier.fillMaxWidth()) {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surfaceBright,
                        shape = shapes.extraSmall
                    )
                    .padding(16.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.rounded_info_24),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.label_battery_grant_stats_title),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    text = stringResource(R.string.label_battery_grant_stats_desc),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Without a Shizuku connection and its permission, the card still shows its text
                // but offers no button.
                if (ShizukuUtils.isShizukuAvailable() && ShizukuUtils.hasPermission()) {
                    Button(
                        onClick = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            if (ShizukuUtils.grantBatteryStatsPermission()) {
                                // onRefresh runs only when grantBatteryStatsPermission returns
                                // true, so the snapshot is reloaded only after a reported
                                // successful grant.
                                onRefresh()
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = stringResource(R.string.label_battery_grant_stats_button))
                    }
                }
            }
        }
    }

}
