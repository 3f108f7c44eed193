/*
 * Makes notification snoozing both a service toggle and a settings entry under Notifications. The
 * switch reflects isShowNotificationSnoozeEnabled and writes through
 * setShowNotificationSnoozeEnabled. A click opens FeatureSettingsActivity with the string
 * Notification snoozing, the same text as key.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import android.content.Intent
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class NotificationSnoozingFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    categoryRes: Int
) : Feature(
    key = "Notification snoozing",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    category = "Notifications",
    categoryRes = categoryRes,
    hasSettings = true,
    isServiceToggle = true
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isShowNotificationSnoozeEnabled.value

    /**
     * The switch stays locked until the view model reports isWriteSecureSettingsEnabled. isEnabled
     * does not check that flag, so a stored on state is still shown while locked.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isWriteSecureSettingsEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // This setter takes the context first, unlike setSnoozeHeadsUpEnabled, which takes the
        // flag first.
        viewModel.setShowNotificationSnoozeEnabled(context, enabled)
    }

    override fun onClick(context: Context, viewModel: MainViewModel) {
        val intent = Intent(context, FeatureSettingsActivity::class.java)
        intent.putExtra("feature", "Notification snoozing")
        context.startActivity(intent)
    }
}
