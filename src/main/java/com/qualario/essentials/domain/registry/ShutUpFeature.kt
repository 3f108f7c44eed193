/*
 * Describes the Shut-Up! entry in the Security category. It draws its own content and takes its
 * permission keys from the caller instead of computing them.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class ShutUpFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    permissionKeys: List<String>,
    badgeRes: Int
) : Feature(
    key = "Shut-Up!",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    category = "Security",
    isCustomContent = true,
    permissionKeys = permissionKeys,
    sortOrder = sortOrder,
    badgeRes = badgeRes
) {
    /**
     * Always true, because with no switch there is no stored state for onToggle below to change.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
