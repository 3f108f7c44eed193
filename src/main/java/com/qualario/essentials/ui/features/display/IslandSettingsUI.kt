/*
 * The island's settings screen, under the island's switch in FeatureSettingsActivity. It lists
 * the island's option features of the registry (how long a peek shows, navigation, hotspot, the
 * brief), the battery item with its options sheet, the option sheets of the caffeinate, timer,
 * notification hub and pulse shadow items, the status bar icons the island hides, and the
 * camera's automatic detection. Every control saves at once to SettingsRepository, where the
 * island's plugins and coordinator read it. Opening the screen re-aligns the island with the
 * camera when automatic detection is on; leaving it puts the island's preview back to its own
 * stage.
 */
package com.qualario.essentials.ui.features.display

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.features.display.sheets.IslandBatteryOptionsBottomSheet
import com.qualario.essentials.ui.features.display.sheets.IslandCaffeinateOptionsBottomSheet
import com.qualario.essentials.ui.features.display.sheets.IslandNotificationHubOptionsBottomSheet
import com.qualario.essentials.ui.features.display.sheets.IslandPulseShadowOptionsBottomSheet
import com.qualario.essentials.ui.features.display.sheets.IslandTimerOptionsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.viewmodels.MainViewModel

/** The switch that each option feature of the "Island" category stands for, with its default. */
private val OPTION_SWITCHES = mapOf(
    "Island navigation" to ("island_show_navigation" to true),
    "Island hotspot" to ("island_show_hotspot" to true),
    "Island brief" to ("island_brief_enabled" to false)
)

@Composable
fun IslandSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    val view = LocalView.current
    val settings = remember { SettingsRepository(context) }
    // The option sheet on show: "battery", "caffeinate", "hub", "timer" or "pulse".
    var sheet by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { alignIslandIfAutoDetect(viewModel, context) }
    DisposableEffect(Unit) { PreviewSettingsReset(settings) }

    Text(
        stringResource(R.string.island_settings_items_title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
    RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
        FeatureRegistry.allFeatures.filter { it.category == "Island" }.sortedBy { it.sortOrder }.forEach { option ->
            val switch = OPTION_SWITCHES[option.id]
            if (switch == null) {
                // Island duration: how long a peek shows its line, in seconds.
                var seconds by remember { mutableFloatStateOf(settings.islandPeekDurationMs / 1000f) }
                ConfigSliderItem(
                    title = stringResource(option.titleRes),
                    value = seconds,
                    onValueChange = {
                        HapticUtil.performUIHaptic(view)
                        seconds = it
                        settings.putLong("island_peek_duration_ms", (it * 1000).toLong())
                    },
                    valueRange = 2f..10f,
                    increment = 1f,
                    valueDisplay = { "${it.toInt()} s" },
                    iconRes = option.iconRes,
                    supportingText = stringResource(option.descriptionRes)
                )
            } else {
                val (key, default) = switch
                var on by remember { mutableStateOf(settings.getBoolean(key, default)) }
                IconToggleItem(
                    iconRes = option.iconRes,
                    title = stringResource(option.titleRes),
                    description = stringResource(option.descriptionRes),
                    isChecked = on,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        on = it
                        settings.putBoolean(key, it)
                    }
                )
            }
        }
        var battery by remember { mutableStateOf(settings.isIslandShowBatteryEnabled) }
        IconToggleItem(
            iconRes = R.drawable.rounded_battery_alert_24,
            title = stringResource(R.string.island_show_battery_title),
            isChecked = battery,
            onCheckedChange = {
                HapticUtil.performVirtualKeyHaptic(view)
                battery = it
                settings.putBoolean("island_show_battery", it)
            },
            onSettingsClick = { sheet = "battery" }
        )
        listOf(
            Triple("caffeinate", R.drawable.rounded_coffee_24, R.string.island_caffeinate_options_title),
            Triple("timer", R.drawable.rounded_timer_24, R.string.island_timer_options_title),
            Triple("hub", R.drawable.rounded_notifications_unread_24, R.string.island_notif_hub_title),
            Triple("pulse", R.drawable.rounded_blur_on_24, R.string.island_pulse_shadow_title)
        ).forEach { (id, icon, title) ->
            IconToggleItem(
                iconRes = icon,
                title = stringResource(title),
                showToggle = false,
                onClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    sheet = id
                }
            )
        }
    }

    IslandHideIconsToggle(
        viewModel = viewModel,
        hasShellPermission = remember { ShellUtils.hasPermission(context) },
        onNeedPermission = { viewModel.requestShizukuPermission() },
        highlighted = false
    )

    RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
        IconToggleItem(
            iconRes = R.drawable.rounded_camera_24,
            title = stringResource(R.string.island_auto_detect_title),
            isChecked = viewModel.isIslandAutoDetect.value,
            onCheckedChange = {
                HapticUtil.performVirtualKeyHaptic(view)
                viewModel.setIslandAutoDetect(it)
                if (it) viewModel.autoAlignIslandWithCamera(context)
            }
        )
    }

    val close = { sheet = null }
    when (sheet) {
        "battery" -> IslandBatteryOptionsBottomSheet(viewModel, close)
        "caffeinate" -> IslandCaffeinateOptionsBottomSheet(close)
        "timer" -> IslandTimerOptionsBottomSheet(viewModel, close)
        "hub" -> IslandNotificationHubOptionsBottomSheet(viewModel, close)
        "pulse" -> IslandPulseShadowOptionsBottomSheet(viewModel, close)
    }
}
