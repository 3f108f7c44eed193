/*
 * Runs dynamic night light as a service toggle under Display, with permissions that depend on a
 * stored preference. Both the permission list and the switch gate choose usage stats or
 * accessibility based on that preference, and both always add secure settings write access. State
 * goes through isDynamicNightLightEnabled and setDynamicNightLightEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class DynamicNightLightFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    relatedSettings: List<SearchSetting>,
    categoryRes: Int
) : Feature(
    key = "Dynamic night light",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    relatedSettings = relatedSettings,
    category = "Display",
    categoryRes = categoryRes,
    isServiceToggle = true
) {
    /**
     * Rebuilt on each read from a new SettingsRepository, so it follows use_usage_access without
     * caching.
     */
    override val permissionKeys: List<String> 
        get() {
            val repo = SettingsRepository(EssentialsApp.context)
            val useUsageAccess = repo.getBoolean("use_usage_access")
            return if (useUsageAccess) {
                listOf("USAGE_STATS", "WRITE_SECURE_SETTINGS")
            } else {
                listOf("ACCESSIBILITY", "WRITE_SECURE_SETTINGS")
            }
        }

    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isDynamicNightLightEnabled.value

    /**
     * Reads the choice from isUseUsageAccess rather than the repository. When it is true, granted
     * usage stats plus write access enable the switch even if accessibility is off.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        (if (viewModel.isUseUsageAccess.value) viewModel.isUsageStatsPermissionGranted.value else viewModel.isAccessibilityEnabled.value) &&
        viewModel.isWriteSecureSettingsEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setDynamicNightLightEnabled(enabled, context)
    }
}
