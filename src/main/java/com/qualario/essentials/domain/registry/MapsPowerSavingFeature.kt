/*
 * Describes the maps power saving entry in the Display category. Its state mirrors a view model
 * flag, and toggles are forwarded to the view model along with the context. Clicking the entry
 * itself does nothing.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.viewmodels.MainViewModel

class MapsPowerSavingFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int,
    requirements: List<String>
) : Feature(
    "Maps power saving mode", supportedDevicesRes, titleRes, descriptionRes, iconRes, 
    permissions = requirements,
    isPremium = false,
    isNew = false,
    launcherCategory = "Display",
    tileLabelRes = tileLabelRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = 
        viewModel.isMapsPowerSavingEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setMapsPowerSavingEnabled(enabled, context)
    }

    /**
     * Both conditions must hold, shell permission and notification listener access. With shell
     * access granted but the listener off, the switch is disabled even though isEnabled, which
     * reads a separate flag, may still report true.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return ShellUtils.hasPermission(context) && viewModel.isNotificationListenerEnabled.value
    }
    
    override fun onClick(context: Context, viewModel: MainViewModel) {
        // No action on click
    }
}
