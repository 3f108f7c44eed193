/*
 * Shows a bottom sheet of per-app island options for one package, with two switches backed by a
 * ProviderTrustStore. Each switch starts from whether the package is already in the matching store
 * set. On each tap the sheet plays a haptic, updates its own Compose state so the switch redraws,
 * and then writes the new value to the store. The store is read only when the sheet first
 * composes, so changes made elsewhere while it is open are not picked up.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.remote.ProviderTrustStore
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil

@Composable
fun IslandAppOptionsBottomSheet(
    packageName: String,
    label: String,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // remember keeps one store instance across recompositions instead of building a new store and
    // SettingsRepository on every redraw.
    val store = remember { ProviderTrustStore(SettingsRepository(context)) }
    
    // The store is read only once, as the initial value. After that this local state drives the
    // switch, so a package already in launcherOnly opens with the switch on.
    var launcherOnly by remember { mutableStateOf(store.launcherOnly().contains(packageName)) }
    var hideWhenLocked by remember { mutableStateOf(store.hideWhenLocked().contains(packageName)) }

    EssentialsBottomSheet(
        onDismissRequest = onDismissRequest
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The caller supplies the label, so the title shows whatever text it passes,
            // unchanged.
            Text(
                text = label,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
            )

            RoundedCardContainer(
                spacing = 2.dp,
                cornerRadius = 24.dp
            ) {
                // Local state is set before the store write so the switch flips right away. The
                // write is keyed by packageName, so it affects only this app's entry.
                IconToggleItem(
                    iconRes = R.drawable.rounded_home_24,
                    title = stringResource(R.string.island_launcher_only_title),
                    isChecked = launcherOnly,
                    onCheckedChange = { checked ->
                        HapticUtil.performVirtualKeyHaptic(view)
                        launcherOnly = checked
                        store.setLauncherOnly(packageName, checked)
                    }
                )
                
                // Same order as the toggle above, but for the hide-when-locked set.
                IconToggleItem(
                    iconRes = R.drawable.rounded_lock_24,
                    title = stringResource(R.string.island_hide_when_locked_title),
                    isChecked = hideWhenLocked,
                    onCheckedChange = { checked ->
                        HapticUtil.performVirtualKeyHaptic(view)
                        hideWhenLocked = checked
                        store.setHideWhenLocked(packageName, checked)
                    }
                )
            }
        }
    }
}
