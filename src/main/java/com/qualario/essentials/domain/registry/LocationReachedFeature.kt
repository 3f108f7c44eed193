/*
 * Describes the uncategorised "Location reached" entry, with permission keys supplied by the
 * caller. It has no switch, so it always reports enabled and ignores toggle calls.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class LocationReachedFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    permissionKeys: List<String>
) : Feature(
    key = "Location reached",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    sortOrder = sortOrder,
    permissionKeys = permissionKeys
) {
    /**
     * Hard-wired to true with no view model read, so the result never changes at runtime.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
