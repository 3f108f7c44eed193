/*
 * Declares the "Watchface" entry under the "Watch" parent, with showPhone false and showWatch
 * true. It keeps no state and overrides no click behaviour.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class WatchfaceFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Watchface",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false,
    showWatch = true,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    /**
     * Constant true, because this entry has nothing to switch.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * No-op, so the requested state is dropped.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
