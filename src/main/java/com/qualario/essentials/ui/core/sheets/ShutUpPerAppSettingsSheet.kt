/*
 * The sheet of one app's Shut-Up! config: switches for what is turned off while the app is in
 * front (developer options, USB debugging, wireless debugging), auto-archive (offered when the app
 * is one that freezing may take, isUserApp), and a button that pins a launcher shortcut opening
 * the app through Shut-Up!. Each switch saves the changed config through onSave at once.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Holds no state of its own. Each switch reads from config and reports a changed copy through
 * onSave, so a switch only moves once the caller passes the saved config back in.
 */
@Composable
fun ShutUpPerAppSettingsSheet(
    onDismiss: () -> Unit,
    config: ShutUpAppConfig,
    onSave: (ShutUpAppConfig) -> Unit,
    onCreateShortcut: (ShutUpAppConfig) -> Unit,
    isUserApp: Boolean,
    viewModel: MainViewModel
) {
    val context = LocalContext.current
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The heading is the app's label, looked up from the config's package name.
            Text(
                text = AppUtil.getAppLabel(context, config.packageName),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // The three debugging switches are always shown; the auto-archive switch is added only
            // for user apps.
            RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
                // Each change copies the config that was passed in. If config isn't updated
                // between two taps, the second save is built from the old config and drops the
                // first change.
                IconToggleItem(
                    iconRes = R.drawable.rounded_code_24,
                    title = stringResource(R.string.shut_up_disable_developer_options),
                    isChecked = config.disableDeveloperOptions,
                    onCheckedChange = { onSave(config.copy(disableDeveloperOptions = it)) }
                )
                IconToggleItem(
                    iconRes = R.drawable.rounded_adb_24,
                    title = stringResource(R.string.shut_up_disable_usb_debugging),
                    isChecked = config.disableUsbDebugging,
                    onCheckedChange = { onSave(config.copy(disableUsbDebugging = it)) }
                )
                IconToggleItem(
                    iconRes = R.drawable.rounded_wifi_tethering_24,
                    title = stringResource(R.string.shut_up_disable_wireless_debugging),
                    isChecked = config.disableWirelessDebugging,
                    onCheckedChange = { onSave(config.copy(disableWirelessDebugging = it)) }
                )
                // When isUserApp is false the auto-archive row is not offered, whatever value the
                // config holds for it.
                if (isUserApp) {
                    IconToggleItem(
                        iconRes = R.drawable.rounded_mode_cool_24,
                        title = stringResource(R.string.shut_up_auto_archive),
                        description = stringResource(R.string.shut_up_auto_archive_desc),
                        isChecked = config.autoArchive,
                        onCheckedChange = { onSave(config.copy(autoArchive = it)) }
                    )
                }
            }
            // The shortcut is built from the config as passed in, and the sheet stays open
            // afterwards.
            Button(onClick = { onCreateShortcut(config) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.shut_up_config_add_shortcut))
            }
        }
    }
}
