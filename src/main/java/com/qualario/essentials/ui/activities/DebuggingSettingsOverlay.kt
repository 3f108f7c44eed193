/*
 * Shows a modal bottom sheet where the user can switch USB and wireless ADB debugging, choose what
 * a debugging tile tap should act on, and open the system developer options. Both switch states
 * are held in Compose state, seeded from Settings.Global, written back through the setters below
 * (which the USB debugging tile also calls) on toggle, and re-read by a content observer whenever
 * either global key changes. The tap-action choice is stored as a string key in SettingsRepository
 * under "debugging_tile_tap_action". The observer is registered when the sheet enters composition
 * and unregistered when it leaves.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.pickers.SegmentedPicker
import com.qualario.essentials.utils.HiddenDebuggingUtils

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebuggingSettingsOverlay(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded position.
    val sheetState =
        rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read once when first composed; remember stops recompositions from re-reading, so later
    // changes arrive only through the toggles or the observer below.
    var isUsbEnabled by remember { mutableStateOf(isUsbDebuggingEnabled(context)) }
    var isWifiEnabled by remember { mutableStateOf(isWifiDebuggingEnabled(context)) }

    // Keep the toggles in sync when the system debugging settings change elsewhere
    androidx.compose.runtime.DisposableEffect(Unit) {
        // Binding the observer to the main looper makes onChange run on the UI thread, where the
        // Compose state variables are written.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // One observer serves both URIs, so any change to either key re-reads both values instead
        // of working out which one moved.
        val observer = object : android.database.ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: android.net.Uri?) {
                super.onChange(selfChange, uri)
                isUsbEnabled = isUsbDebuggingEnabled(context)
                isWifiEnabled = isWifiDebuggingEnabled(context)
            }
        }

        // Each URI is registered only when non-null, and notifyForDescendants is false, so only
        // these exact keys trigger the observer.
        val adbUri = android.provider.Settings.Global.getUriFor("adb_enabled")
        val wifiUri = android.provider.Settings.Global.getUriFor("adb_wifi_enabled")

        adbUri?.let {
            context.contentResolver.registerContentObserver(
                it,
                false,
                observer
            )
        }
        wifiUri?.let {
            context.contentResolver.registerContentObserver(
                it,
                false,
                observer
            )
        }

        // A single unregister call removes the observer from both URIs because the same object was
        // registered for each.
        onDispose {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 32.dp)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                androidx.compose.material3.Icon(
                    painter = androidx.compose.ui.res.painterResource(R.drawable.rounded_adb_24),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.tile_usb_debugging),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
            }

            // Each toggle updates its local state before writing the setting, so the switch moves
            // at once; the observer then replaces that state with whatever the setting holds after
            // a change notification.
            RoundedCardContainer(spacing = 2.dp) {
                IconToggleItem(
                    iconRes = R.drawable.usb_debugging_24,
                    title = androidx.compose.ui.res.stringResource(R.string.usb_debugging_title),
                    isChecked = isUsbEnabled,
                    onCheckedChange = {
                        com.qualario.essentials.utils.HapticUtil.performUIHaptic(view)
                        isUsbEnabled = it
                        setUsbDebuggingEnabled(context, it)
                        isUsbEnabled = isUsbDebuggingEnabled(context)
                    },
                    description = androidx.compose.ui.res.stringResource(R.string.usb_debugging_desc)
                )

                IconToggleItem(
                    iconRes = R.drawable.wireless_debugging_24,
                    title = androidx.compose.ui.res.stringResource(R.string.wireless_debugging_title),
                    isChecked = isWifiEnabled,
                    onCheckedChange = {
                        com.qualario.essentials.utils.HapticUtil.performUIHaptic(view)
                        isWifiEnabled = it
                        setWifiDebuggingEnabled(context, it)
                        isWifiEnabled = isWifiDebuggingEnabled(context)
                    },
                    description = androidx.compose.ui.res.stringResource(R.string.wireless_debugging_desc)
                )
            }

            val repository = remember { SettingsRepository(context) }
            // Falls back to "both" when nothing is saved; the elvis also covers a null returned by
            // getString.
            var selectedAction by remember {
                mutableStateOf(
                    repository.getString(
                        "debugging_tile_tap_action",
                        "both"
                    ) ?: "both"
                )
            }
            // Pairs each stored key with its label resource; only the keys go to the picker, and
            // the label lambda maps a key back through this list.
            val actions = listOf(
                "both" to R.string.debugging_tap_action_both,
                "usb" to R.string.debugging_tap_action_usb,
                "wireless" to R.string.debugging_tap_action_wireless
            )

            Text(
                text = androidx.compose.ui.res.stringResource(R.string.debugging_default_tap_action_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp)
            )
            RoundedCardContainer(spacing = 0.dp) {
                // A key not found in actions, such as an unexpected stored string, is labelled
                // with the "both" text, while the stored value itself is left unchanged.
                SegmentedPicker(
                    options = actions.map { it.first },
                    selectedOption = selectedAction,
                    onOptionSelected = {
                        selectedAction = it
                        repository.putString(
                            "debugging_tile_tap_action",
                            it
                        )
                    },
                    label = { key ->
                        context.getString(
                            actions.find { it.first == key }?.second
                                ?: R.string.debugging_tap_action_both
                        )
                    }
                )
            }

            // NEW_TASK lets startActivity run from a context that may not be an activity, and
            // CLEAR_TOP brings back an existing developer-settings screen instead of stacking
            // another; the sheet then closes.
            androidx.compose.material3.Button(
                onClick = {
                    com.qualario.essentials.utils.HapticUtil.performVirtualKeyHaptic(view)
                    val intent =
                        android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                shape = MaterialTheme.shapes.extraLarge
            ) {
                Text(androidx.compose.ui.res.stringResource(R.string.adb_wireless_pairing_title))
            }
        }
    }
}

/**
 * Reads the USB state through HiddenDebuggingUtils, whereas the wireless check below queries
 * Settings.Global directly.
 */
private fun isUsbDebuggingEnabled(context: Context): Boolean {
    return HiddenDebuggingUtils.isUsbDebuggingEnabled(context)
}

/**
 * Only a stored value of exactly 1 counts as enabled: a missing key gives the default 0, and any
 * exception while reading gives false, so an unreadable value shows as off.
 */
internal fun isWifiDebuggingEnabled(context: Context): Boolean {
    return try {
        android.provider.Settings.Global.getInt(
            context.contentResolver,
            "adb_wifi_enabled",
            0
        ) == 1
    } catch (e: Exception) {
        false
    }
}

/**
 * Writes 1 or 0 to the ADB_ENABLED global key; any exception is printed and swallowed, so the
 * caller gets no result and re-reads the setting to learn the value actually stored.
 */
internal fun setUsbDebuggingEnabled(context: Context, enabled: Boolean) {
    try {
        android.provider.Settings.Global.putInt(
            context.contentResolver,
            android.provider.Settings.Global.ADB_ENABLED,
            if (enabled) 1 else 0
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Same write pattern for the literal "adb_wifi_enabled" key, which the reader and the observer
 * also spell out, so all three must change together if the key does.
 */
internal fun setWifiDebuggingEnabled(context: Context, enabled: Boolean) {
    try {
        android.provider.Settings.Global.putInt(
            context.contentResolver,
            "adb_wifi_enabled",
            if (enabled) 1 else 0
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
