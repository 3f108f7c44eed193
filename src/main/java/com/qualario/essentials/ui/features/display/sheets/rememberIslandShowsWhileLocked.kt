/*
 * Whether the island's battery stays on the lock screen: true unless the battery item is set to
 * hide while the phone is locked. Read once per composition.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.qualario.essentials.data.repository.SettingsRepository

@Composable
fun rememberIslandShowsWhileLocked(): Boolean {
    val context = LocalContext.current
    return remember { !SettingsRepository(context).getBoolean("island_battery_hide_locked", false) }
}
