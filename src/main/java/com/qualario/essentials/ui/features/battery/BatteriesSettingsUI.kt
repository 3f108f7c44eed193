/*
 * The Batteries settings page: a live preview of the widget, the switches for Bluetooth devices,
 * separate earbud channels and the level as a number, the most rings to show, and the order of
 * the sources with the ones below the separator hidden and an icon for each device. Each change
 * is saved at once, bumps the preview and asks the widget receiver to redraw placed widgets.
 */
package com.qualario.essentials.ui.features.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.widgets.BatteriesWidgetReceiver
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.theme.shapes
import com.qualario.essentials.viewmodels.MainViewModel
import kotlin.math.roundToInt

@Composable
fun BatteriesSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    var separateChannels by remember { mutableStateOf(settings.isBatterySeparateChannelsEnabled()) }
    var showPercentage by remember { mutableStateOf(settings.isBatteryShowPercentageEnabled()) }
    val bluetoothEnabled = viewModel.isBluetoothDevicesEnabled.value

    BatteriesPreviewCard(viewModel, height = 160.dp)

    RoundedCardContainer {
        IconToggleItem(
            iconRes = R.drawable.rounded_bluetooth_24,
            title = stringResource(R.string.battery_settings_bluetooth_devices),
            isChecked = bluetoothEnabled,
            onCheckedChange = {
                viewModel.setBluetoothDevicesEnabled(it)
                refreshWidget(context)
            }
        )
        IconToggleItem(
            iconRes = R.drawable.rounded_earbud_left_24,
            title = stringResource(R.string.battery_settings_separate_channels),
            isChecked = separateChannels,
            onCheckedChange = {
                separateChannels = it
                settings.putBoolean(SettingsRepository.KEY_BATTERY_SEPARATE_CHANNELS, it)
                refreshWidget(context)
            }
        )
        IconToggleItem(
            iconRes = R.drawable.battery_android_frame_4_24px,
            title = stringResource(R.string.battery_settings_show_percentage),
            isChecked = showPercentage,
            onCheckedChange = {
                showPercentage = it
                settings.putBoolean(SettingsRepository.KEY_BATTERY_SHOW_PERCENTAGE, it)
                refreshWidget(context)
            }
        )
        val maxDevices = viewModel.batteryWidgetMaxDevices.intValue
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceBright, shapes.extraSmall)
                .padding(16.dp)
        ) {
            Text(
                text = stringResource(R.string.battery_settings_max_devices, maxDevices),
                style = MaterialTheme.typography.bodyLarge
            )
            Slider(
                value = maxDevices.toFloat(),
                onValueChange = { viewModel.setBatteryWidgetMaxDevices(it.roundToInt()) },
                onValueChangeFinished = { refreshWidget(context) },
                valueRange = 1f..12f,
                steps = 10
            )
        }
    }

    Text(
        text = stringResource(R.string.battery_settings_order_title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
    BluetoothDeviceIconsSection(viewModel, bluetoothEnabled)
}

/** Bumps the preview and has the widget receiver reload its sources and redraw placed widgets. */
private fun refreshWidget(context: Context) {
    BatteriesPreviewTrigger.bump()
    context.sendBroadcast(Intent(context, BatteriesWidgetReceiver::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    })
}
