/*
 * The lock-screen shortcuts settings: the feature's switch, then for each side of the lock screen
 * (LockscreenShortcutSide) the shortcut actions of the DIY catalogue that need no setup, each with
 * a switch. The chosen actions of a side are saved under the side's prefKey as a comma-separated
 * list of action names, in the catalogue's order, and read back from there.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.ActionRegistry
import com.qualario.essentials.domain.model.LockscreenShortcutSide
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun LockScreenShortcutsSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    // When the registry has no such feature, the screen returns at once and shows nothing, not
    // even the clock settings at the end.
    val feature = FeatureRegistry.find("Lock screen shortcuts") ?: return
    val repository = viewModel.settingsRepository
    // Only the first category's actions that need no setup are offered. The list is remembered for
    // the screen's life, and its order is the order in which names are saved.
    val shortcuts = remember {
        ActionRegistry.getCategories().first().actions.filterNot { it.isConfigurable }
    }
    // Each side is read from preferences once. Empty entries are dropped, so a missing pref gives
    // an empty list and "A,,B" gives [A, B].
    val chosen = remember {
        mutableStateMapOf<LockscreenShortcutSide, List<String>>().apply {
            LockscreenShortcutSide.entries.forEach { side ->
                put(side, repository.getString(side.prefKey).orEmpty().split(',').filter { it.isNotEmpty() })
            }
        }
    }
    FeatureCard(
        title = stringResource(feature.titleRes),
        iconRes = feature.iconRes,
        isEnabled = feature.isEnabled(viewModel),
        onToggle = { feature.onToggle(viewModel, context, it) },
        description = stringResource(feature.descriptionRes),
        enabled = feature.isToggleEnabled(viewModel, context),
        onClick = {}
    )
    LockscreenShortcutSide.entries.forEach { side ->
        Text(
            stringResource(if (side == LockscreenShortcutSide.LEFT) R.string.lockscreen_shortcuts_left else R.string.lockscreen_shortcuts_right),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        RoundedCardContainer {
            shortcuts.forEach { action ->
                val name = action.toString()
                // A toggle rebuilds the side's list from the catalogue order. With shortcuts [A,
                // B, C] and [C] chosen, switching A on saves "A,C", and switching C off then saves
                // "A". Saved names missing from the catalogue are dropped on the next toggle.
                IconToggleItem(
                    title = stringResource(action.title),
                    iconRes = action.icon,
                    isChecked = name in chosen.getValue(side),
                    onCheckedChange = { on ->
                        val names = shortcuts.map { it.toString() }
                            .filter { if (it == name) on else it in chosen.getValue(side) }
                        chosen[side] = names
                        repository.putString(side.prefKey, names.joinToString(","))
                    }
                )
            }
        }
    }
    // The clock style settings are drawn at the end of this screen, below both sides.
    LockScreenClockSettingsUI()
}
