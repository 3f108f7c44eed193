/*
 * The Screenshots entry: no switch of its own; its page (ScreenshotsSettingsUI) holds the clean-up
 * after sharing and the automatic clean-up, which need the accessibility service and storage
 * access. Always reported as enabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class ScreenshotsFeature(
    iconRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    searchSettings: List<SearchSetting>
) : Feature(
    key = "Screenshots",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descriptionRes,
    category = "Security",
    showToggle = false,
    permissionKeys = listOf("ACCESSIBILITY", "STORAGE"),
    searchSettings = searchSettings
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
