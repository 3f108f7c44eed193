/*
 * Exposes status bar icon control in "Display", with a settings screen, backed by MainViewModel's
 * status bar icon flag. Switching is allowed only when write secure settings is granted. onToggle
 * passes the new value and the Context to setStatusBarIconControlEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class StatusbarIconsFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>, searchSettings: List<SearchSetting>, extraTagRes: Int) : Feature(
    id = "Statusbar icons",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    searchSettings = searchSettings,
    category = "Display",
    hasSettings = true,
    tagRes = tagRes,
    extraTagRes = extraTagRes
) {
    /**
     * Reads the flag's current value, so the result reflects the view model at the moment of the
     * call.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isStatusBarIconControlEnabled.value
    /**
     * Unlike the Pixel Searchbar entry, Shizuku or root access does not count here; only the write
     * secure settings flag decides.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = viewModel.isWriteSecureSettingsEnabled.value
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setStatusBarIconControlEnabled(enabled, context)
    }
}
