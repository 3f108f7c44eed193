/*
 * Wires the app lock entry in the Security category to the view model. The permissions it lists
 * depend on the stored use_usage_access flag: usage access plus accessibility when the flag is
 * set, and accessibility alone otherwise. The switch becomes usable only when every listed
 * permission is granted. Toggling hands off to setAppLockEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class AppLockFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    searchSettings: List<SearchSetting>,
    badgeRes: Int
) : Feature(
    key = "App lock",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    category = "Security",
    searchSettings = searchSettings,
    sortOrder = sortOrder,
    badgeRes = badgeRes
) {
    override val permissionKeys: List<String>
        get() = if (SettingsRepository(EssentialsApp.context)
                .getBoolean("use_usage_access")
        ) {
            // Each read of this getter builds a new SettingsRepository, so the list tracks the
            // stored flag and nothing is cached.
            listOf("USAGE_STATS", "ACCESSIBILITY")
        } else {
            listOf("ACCESSIBILITY")
        }

    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isAppLockEnabled.value

    /**
     * This check reads the flag from isUseUsageAccess in the view model, not from the repository,
     * so it matches the listed keys only when the two agree. Example: usage access on, usage stats
     * granted and accessibility off gives false.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean =
        if (viewModel.isUseUsageAccess.value) {
            viewModel.isUsageStatsPermissionGranted.value && viewModel.isAccessibilityEnabled.value
        } else {
            viewModel.isAccessibilityEnabled.value
        }

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setAppLockEnabled(enabled, context)
    }
}
