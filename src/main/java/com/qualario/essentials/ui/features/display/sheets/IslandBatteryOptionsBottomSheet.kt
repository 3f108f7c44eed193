/*
 * Shows the Island Battery settings inside a bottom sheet, backed by MainViewModel state. A
 * peek-alerts switch reads and writes the view model directly. A read-only show-while-locked row
 * appears only when rememberIslandShowsWhileLocked() returns true. The remaining options go to
 * IslandBatteryOptions along with the view model's only-low value and setter. Closing the sheet is
 * left to the caller through onDismissRequest.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Bottom-sheet version of the Island Battery settings.
 */
@Composable
fun IslandBatteryOptionsBottomSheet(
    viewModel: MainViewModel,
    onDismissRequest: () -> Unit
) {
    // Captured during composition so the toggle callbacks can trigger haptic feedback on this
    // view.
    val view = LocalView.current
    EssentialsBottomSheet(
        onDismissRequest = onDismissRequest,
    ) {
        // Scrollable so every option stays reachable when the sheet is shorter than its content,
        // and the bottom padding keeps the last card off the sheet edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            RoundedCardContainer(
                spacing = 2.dp,
                cornerRadius = 24.dp
            ) {
                // The switch shows the value the view model holds at composition, and tapping it
                // plays a haptic before the new value is written back.
                IconToggleItem(
                    iconRes = R.drawable.rounded_battery_alert_24,
                    title = stringResource(R.string.island_battery_peek_alerts_title),
                    isChecked = viewModel.isIslandBatteryPeekAlerts().value,
                    onCheckedChange = { checked ->
                        HapticUtil.performVirtualKeyHaptic(view)
                        viewModel.setIslandBatteryPeekAlerts(checked)
                    }
                )
            }

            // Show while locked toggle
            if (rememberIslandShowsWhileLocked()) {
                RoundedCardContainer(
                    spacing = 2.dp,
                    cornerRadius = 24.dp
                ) {
                    // Always checked and disabled with a no-op callback, so this row only informs
                    // and never changes a setting.
                    IconToggleItem(
                        iconRes = R.drawable.rounded_lock_24,
                        title = stringResource(R.string.label_show_while_locked),
                        isChecked = true,
                        onCheckedChange = { },
                        enabled = false
                    )
                }
            }

            // The only-low value and its setter are passed by position, and showKeepWhenLow is
            // always true from this sheet.
            IslandBatteryOptions(
                viewModel = viewModel,
                viewModel.isIslandBatteryOnlyLow().value,
                viewModel::setIslandBatteryOnlyLow,
                showKeepWhenLow = true,
            )
        }
    }
}
