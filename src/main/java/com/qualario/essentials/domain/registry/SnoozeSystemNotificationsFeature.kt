/*
 * Exposes snoozing of system notifications as a service toggle under Notifications, with its state
 * held in MainViewModel. Reads come from isSnoozeHeadsUpEnabled, and writes go through
 * setSnoozeHeadsUpEnabled, which also receives the Context.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class SnoozeSystemNotificationsFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    searchSettings: List<SearchSetting>
) : Feature(
    key = "Snooze system notifications",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    relatedSettings = searchSettings,
    isServiceToggle = true,
    category = "Notifications"
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isSnoozeHeadsUpEnabled.value

    /**
     * The switch is usable only while notification listener access is on. Its on/off value is
     * still read from the snooze flag alone, so it can show as on while locked.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isNotificationListenerEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setSnoozeHeadsUpEnabled(enabled, context)
    }
}
