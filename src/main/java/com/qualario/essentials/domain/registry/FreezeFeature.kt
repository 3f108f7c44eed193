/*
 * Describes the Freeze entry, which has no switch, is flagged off the main list, and carries
 * permission keys and search settings from the caller. It always reports enabled, but whether its
 * toggle is available still follows the shell permission check.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.viewmodels.MainViewModel

class FreezeFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    permissionKeys: List<String>,
    searchSettings: List<SearchSetting>
) : Feature(
    key = "Freeze",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    isVisibleInMain = false,
    sortOrder = sortOrder,
    permissionKeys = permissionKeys,
    searchSettings = searchSettings
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * Depends only on ShellUtils.hasPermission, the same check the screen locked security entry
     * uses. isEnabled and onToggle, by contrast, ignore the view model entirely.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        ShellUtils.hasPermission(context)
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
