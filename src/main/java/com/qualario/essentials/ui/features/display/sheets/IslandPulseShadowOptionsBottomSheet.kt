/*
 * Shows a bottom sheet with four sliders that tune the island pulse shadow's size, vertical shift,
 * spread and duration. Each slider reads its current value from a float state in MainViewModel. On
 * change, it plays a UI haptic on the host view and then calls the matching view model setter. The
 * sheet keeps no state of its own and redraws when the view model's state changes. It closes only
 * through the caller's onDismissRequest.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel
import java.util.Locale

@Composable
fun IslandPulseShadowOptionsBottomSheet(
    viewModel: MainViewModel,
    onDismissRequest: () -> Unit
) {
    // The host view is read once here so that every slider callback can trigger haptic feedback on
    // it.
    val view = LocalView.current

    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),

        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.island_pulse_shadow_title),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
        )

        // The four sliders share one rounded card, with 2 dp between rows so they read as one
        // group.
        RoundedCardContainer(
            spacing = 2.dp,
            cornerRadius = 24.dp
        ) {
            // Size is a fraction from 0.2 to 1.0 in 0.05 steps. The label multiplies it by 100 and
            // truncates to an Int, so 0.5 shows "50%".
            ConfigSliderItem(
                title = stringResource(R.string.island_pulse_shadow_size_title),
                value = viewModel.islandPulseShadowSize.floatValue,
                valueRange = 0.2f..1.0f,
                increment = 0.05f,
                onValueChange = { value ->
                    HapticUtil.performUIHaptic(view)
                    viewModel.setIslandPulseShadowSize(value)
                },
                valueDisplay = { value -> "${(value * 100).toInt()}%" },
                iconRes = R.drawable.rounded_magnify_fullscreen_24
            )

            // Vertical shift uses the same percentage label over 0.0 to 1.0, so 0.25 shows "25%"
            // and 0.0 shows "0%".
            ConfigSliderItem(
                title = stringResource(R.string.island_pulse_shadow_y_shift_title),
                value = viewModel.islandPulseShadowYShift.floatValue,
                valueRange = 0.0f..1.0f,
                increment = 0.05f,
                onValueChange = { value ->
                    HapticUtil.performUIHaptic(view)
                    viewModel.setIslandPulseShadowYShift(value)
                },
                valueDisplay = { value -> "${(value * 100).toInt()}%" },
                iconRes = R.drawable.rounded_screenshot_region_24
            )

            // Spread is a multiplier from 1.0 to 4.0. Locale.US keeps a dot as the decimal mark on
            // every device, so 2.5 shows "2.5x" rather than "2,5x".
            ConfigSliderItem(
                title = stringResource(R.string.island_pulse_shadow_spread_title),
                value = viewModel.islandPulseShadowSpread.floatValue,
                valueRange = 1.0f..4.0f,
                increment = 0.1f,
                onValueChange = { value ->
                    HapticUtil.performUIHaptic(view)
                    viewModel.setIslandPulseShadowSpread(value)
                },
                valueDisplay = { value -> String.format(Locale.US, "%.1fx", value) },
                iconRes = R.drawable.rounded_blur_on_24
            )

            // Duration is held as float milliseconds because the slider works in floats, and it
            // moves in 50 ms steps between 300 and 4000. The label truncates to an Int, so 1250f
            // shows "1250 ms".
            ConfigSliderItem(
                title = stringResource(R.string.island_pulse_shadow_duration_title),
                value = viewModel.islandPulseShadowDurationMs.floatValue,
                valueRange = 300f..4000f,
                increment = 50f,
                onValueChange = { value ->
                    HapticUtil.performUIHaptic(view)
                    viewModel.setIslandPulseShadowDurationMs(value)
                },
                valueDisplay = { value -> "${value.toInt()} ms" },
                iconRes = R.drawable.rounded_motion_play_24
            )
        }
        }
    }
}
