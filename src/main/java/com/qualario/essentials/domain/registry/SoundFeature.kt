/*
 * Describes a Sound entry that mainly carries related settings. It passes no keyword resource,
 * category string or settings flag, always reports enabled and ignores toggles.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class SoundFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    relatedSettings: List<SearchSetting>
) : Feature(
    key = "Sound",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    relatedSettings = relatedSettings,
    isServiceToggle = false
) {
    /**
     * Fixed at true because the entry keeps no state of its own to report.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
    }
}
