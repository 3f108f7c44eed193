/*
 * Declares the standby apps entry under Power and battery, with search keywords and a settings
 * screen but no service toggle. It always reports enabled and ignores toggles, and since it has no
 * onClick override, its click behaviour is whatever Feature provides.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class StandbyAppsFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>
) : Feature(
    key = "Standby apps",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    category = "Power and battery",
    hasSettings = true,
    isServiceToggle = false
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
    }
}
