/*
 * The back gesture entry in the Input category: no switch of its own; a click opens its settings
 * screen (the global edge widths and the per-app ones). The widths are written through the
 * privileged shell or with WRITE_SECURE_SETTINGS, which its permission key names.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.ui.features.system.BACK_GESTURE_FEATURE_ID
import com.qualario.essentials.viewmodels.MainViewModel

class BackGestureFeature(iconRes: Int, titleRes: Int, descRes: Int, keywords: List<String>) : Feature(
    key = BACK_GESTURE_FEATURE_ID,
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    searchKeywords = keywords,
    category = "Input",
    showToggle = false,
    hasSettings = true,
    permissionKeys = listOf("WRITE_SECURE_SETTINGS")
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
