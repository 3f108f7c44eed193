/*
 * Binds the "Calendar Sync" entry under the "Watch" parent to MainViewModel. isEnabled reads
 * isCalendarSyncEnabled, and onToggle hands the new state and the context to
 * setCalendarSyncEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class CalendarSyncFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int, keywords: List<String>) : Feature(
    id = "Calendar Sync",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    searchKeywords = keywords,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    /**
     * Reads .value as a snapshot at call time, so nothing here observes later changes.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isCalendarSyncEnabled.value
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setCalendarSyncEnabled(enabled, context)
    }
}
