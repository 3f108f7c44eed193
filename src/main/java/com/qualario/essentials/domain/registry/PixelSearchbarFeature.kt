/*
 * Wires the Pixel Searchbar entry to MainViewModel and to its own settings activity.
 * isDeviceSupported limits it to devices that DeviceUtils.isGoogleDevice accepts. isToggleEnabled
 * allows switching once any one of three elevated access routes is granted. onToggle forwards the
 * new value and the Context to the view model, and onClick opens PixelSearchbarSettingsActivity.
 * The entry is flagged isPro and carries an extra tag.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import android.content.Intent
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.ui.activities.PixelSearchbarSettingsActivity
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel

class PixelSearchbarFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>, extraTagRes: Int) : Feature(
    id = "Pixel Searchbar",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    category = "Widgets",
    hasSettings = true,
    autoNavigateToSettings = true,
    isPro = true,
    tagRes = tagRes,
    extraTagRes = extraTagRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isPixelSearchbarEnabled.value
    /**
     * Uses logical OR, so write secure settings, Shizuku or root is each enough on its own. For
     * example, with only root granted the result is true; with none granted it is false.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return viewModel.isWriteSecureSettingsEnabled.value ||
            viewModel.isShizukuPermissionGranted.value ||
            viewModel.isRootPermissionGranted.value
    }
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setPixelSearchbarEnabled(enabled, context)
    }

    /**
     * Starts the activity with a plain explicit intent that has no extras or flags, so the given
     * Context must be one that can start an activity directly.
     */
    override fun onClick(context: Context, viewModel: MainViewModel) {
        val intent = Intent(context, PixelSearchbarSettingsActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Checks only the device; permissions are handled separately by isToggleEnabled.
     */
    override fun isDeviceSupported(context: Context): Boolean {
        return DeviceUtils.isGoogleDevice()
    }
}
