/*
 * Describes the plain Notifications entry. It passes no category, sort order or permissions, so
 * the base class defaults apply, and it has no switch.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class NotificationsFeature(iconRes: Int, titleRes: Int, summaryRes: Int, colorRes: Int) : Feature(
    key = "Notifications",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false
) {
    /**
     * Always true, and onToggle ignores every call.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
