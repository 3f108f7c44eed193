/*
 * The Watch section: every feature whose parent is "Watch" (the supported ones, or all of them when
 * unsupported features are shown) as one grouped card. Entries that run on the phone carry their
 * switch; the watch's own entries (controls, watch face, complications, locking, the eSIM
 * installer) have none and open their page on a tap. Opening the section creates the
 * WatchViewModel, which learns the connected watch's name. Switches whose state lives in plain
 * preferences are redrawn after each toggle.
 */
package com.qualario.essentials.ui.features.watch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.WatchViewModel

@Composable
fun WatchSettingsUI(viewModel: MainViewModel, watchViewModel: WatchViewModel = viewModel()) {
    val context = LocalContext.current
    // Bumped by each toggle, so that a state read from preferences rather than a State redraws.
    var toggles by remember { mutableIntStateOf(0) }
    val entries = FeatureRegistry.allFeatures
        .filter { it.parentFeature == "Watch" }
        .filter { viewModel.isEnableUnsupportedFeatures.value || it.isDeviceSupported(context) }
    RoundedCardContainer {
        entries.forEach { feature ->
            FeatureCard(
                title = stringResource(feature.titleRes),
                isEnabled = toggles >= 0 && feature.isEnabled(viewModel),
                onToggle = {
                    feature.onToggle(viewModel, context, it)
                    toggles++
                },
                iconRes = feature.iconRes,
                description = stringResource(feature.descriptionRes),
                showToggle = feature.showPhone,
                enabled = feature.isToggleEnabled(viewModel, context),
                onClick = { feature.onClick(context, viewModel) }
            )
        }
    }
}
