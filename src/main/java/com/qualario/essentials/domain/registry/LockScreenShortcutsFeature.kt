/*
 * Controls lock screen shortcuts under Input, reading isLockscreenShortcutsEnabled and writing
 * through setLockscreenShortcutsEnabled without a Context. It leaves isServiceToggle and
 * hasSettings at Feature's defaults.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.domain.model.SystemShortcutsState
import com.qualario.essentials.viewmodels.MainViewModel

class LockScreenShortcutsFeature(
    additionalKeywords: List<String>,
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    relatedSettings: List<SearchSetting>
) : Feature(
    key = "Lock screen shortcuts",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    relatedSettings = relatedSettings,
    category = "Input",
    additionalKeywords = additionalKeywords
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isLockscreenShortcutsEnabled.value

    /**
     * Accessibility is required first. After that, the switch is allowed if the feature is already
     * on or the system shortcut state is anything but PRESENT. For example, with the feature off
     * and the state PRESENT, it stays locked, so the feature can be turned off in that state but
     * not turned on.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isAccessibilityEnabled.value && (viewModel.isLockscreenShortcutsEnabled.value || viewModel.lockscreenSystemShortcutsState.value != SystemShortcutsState.PRESENT)

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setLockscreenShortcutsEnabled(enabled)
    }
}
