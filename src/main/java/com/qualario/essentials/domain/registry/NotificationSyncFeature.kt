/*
 * Binds the "Notification Sync" entry under "Watch" to MainViewModel; the entry requires a
 * permission and has showPhone and showWatch both true. Its on state comes from
 * isNotificationSyncEnabled, and changes go through setNotificationSyncEnabled. Whether the switch
 * can be used is decided by a separate flag.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class NotificationSyncFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int, keywords: List<String>) : Feature(
    id = "Notification Sync",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    searchKeywords = keywords,
    disableNotice = null,
    showWatch = true,
    showPhone = true,
    requiresPermission = true,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isNotificationSyncEnabled.value
    /**
     * Gated by isNotificationListenerEnabled rather than the sync flag. The context parameter is
     * not used here.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = viewModel.isNotificationListenerEnabled.value
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setNotificationSyncEnabled(enabled, context)
    }
}
