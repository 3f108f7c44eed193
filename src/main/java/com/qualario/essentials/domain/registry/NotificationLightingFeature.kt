/*
 * Describes the notification lighting entry in the Notifications category, with an extra button.
 * Its state mirrors a view model flag, and toggling forwards the new value plus the context to the
 * view model.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class NotificationLightingFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    requirements: List<String>,
    tileLabelRes: Int,
    searchTerms: List<SearchSetting>,
    extraButtonRes: Int
) : Feature(
    "Notification lighting", supportedDevicesRes, titleRes, descriptionRes, iconRes, 
    permissions = requirements,
    tileLabelRes = tileLabelRes,
    searchTerms = searchTerms,
    hasExtraButton = true,
    extraButtonRes = extraButtonRes,
    launcherCategory = "Notifications"
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = 
        viewModel.isNotificationLightingEnabled.value
    
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setNotificationLightingEnabled(enabled, context)
    }

    /**
     * Three grants are required: overlay permission, the lighting accessibility service and
     * notification listener access. If any one is missing the switch is disabled. Each is a plain
     * state read, so the order only affects short-circuiting.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return viewModel.isOverlayPermissionGranted.value && 
               viewModel.isNotificationLightingAccessibilityEnabled.value && 
               viewModel.isNotificationListenerEnabled.value
    }
}
