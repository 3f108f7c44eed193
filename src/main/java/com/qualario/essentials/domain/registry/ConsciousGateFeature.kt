/*
 * Wires a Conscious Gate entry in the Input category to the view model, and unlike the other
 * entries here its key and keywords come from the caller. Its permission keys follow the stored
 * use_usage_access flag, while the switch's availability follows the view model's copy of that
 * flag. Toggling calls setConsciousGateEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class ConsciousGateFeature(
    key: String,
    keywords: List<String>,
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    searchSettings: List<SearchSetting>
) : Feature(
    key = key,
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    category = "Input",
    keywords = keywords,
    searchSettings = searchSettings,
    sortOrder = sortOrder
) {
    /**
     * Evaluated afresh on every read through a new SettingsRepository, so no cached list has to be
     * cleared when the flag changes.
     */
    override val permissionKeys: List<String>
        get() = if (SettingsRepository(EssentialsApp.context)
                .getBoolean("use_usage_access")
        ) {
            listOf("USAGE_STATS", "ACCESSIBILITY") // Usage Access and Accessibility
        } else {
            listOf("ACCESSIBILITY") // Accessibility only
        }

    /**
     * Reads the view model's stored state, which setAppLockEnabled in onToggle updates.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isConsciousGateEnabled.value

    /**
     * With usage access on, both the usage stats grant and accessibility are checked here, matching
     * the listed keys. Example: usage stats granted and accessibility off gives false with usage
     * access on or off.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean =
        if (viewModel.isUseUsageAccess.value) {
            viewModel.isUsageStatsPermissionGranted.value && viewModel.isAccessibilityEnabled.value
        } else {
            viewModel.isAccessibilityEnabled.value
        }

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // The view model owns the stored state, and isEnabled reads it back from
        // isConsciousGateEnabled.
        viewModel.setConsciousGateEnabled(enabled, context)
    }
}
