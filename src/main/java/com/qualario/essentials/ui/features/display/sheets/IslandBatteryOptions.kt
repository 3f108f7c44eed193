/*
 * The island battery item's options, shared by its options sheet: the battery drawn as an icon
 * instead of a ring, its percentage, and (where the caller asks for it) showing the battery only
 * while it is low. Each switch saves at once; the time and battery item re-reads them.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

/** [onlyLow] and [onOnlyLowChange] are the only-when-low switch, shown when [showKeepWhenLow]. */
@Composable
fun IslandBatteryOptions(
    viewModel: MainViewModel,
    onlyLow: Boolean,
    onOnlyLowChange: (Boolean) -> Unit,
    showKeepWhenLow: Boolean
) {
    val context = LocalContext.current
    val view = LocalView.current
    val settings = remember { SettingsRepository(context) }
    var iconStyle by remember { mutableStateOf(settings.islandBatteryStyle == "icon") }
    var percentage by remember { mutableStateOf(settings.isIslandBatteryPercentageEnabled) }

    RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
        IconToggleItem(
            iconRes = R.drawable.rounded_battery_alert_24,
            title = stringResource(R.string.island_battery_icon_style_title),
            isChecked = iconStyle,
            onCheckedChange = { checked ->
                HapticUtil.performVirtualKeyHaptic(view)
                iconStyle = checked
                settings.putString("island_battery_style", if (checked) "icon" else "ring")
            }
        )
        IconToggleItem(
            iconRes = R.drawable.rounded_battery_alert_24,
            title = stringResource(R.string.battery_settings_show_percentage),
            isChecked = percentage,
            onCheckedChange = { checked ->
                HapticUtil.performVirtualKeyHaptic(view)
                percentage = checked
                settings.putBoolean("island_battery_percentage", checked)
            }
        )
        if (showKeepWhenLow) {
            IconToggleItem(
                iconRes = R.drawable.rounded_battery_alert_24,
                title = stringResource(R.string.island_battery_only_low_title),
                isChecked = onlyLow,
                onCheckedChange = { checked ->
                    HapticUtil.performVirtualKeyHaptic(view)
                    onOnlyLowChange(checked)
                }
            )
        }
    }
}
