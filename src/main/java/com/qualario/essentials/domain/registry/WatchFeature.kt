/*
 * Defines the "Watch" entry without a settings screen. No category or search keywords are passed,
 * so the Feature constructor's own defaults apply. It keeps no state: isEnabled is always true and
 * onToggle does nothing.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class WatchFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    sortOrder: Int,
    tagRes: Int
) : Feature(
    id = "Watch",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    hasSettings = false,
    tagRes = tagRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {

    }
}
