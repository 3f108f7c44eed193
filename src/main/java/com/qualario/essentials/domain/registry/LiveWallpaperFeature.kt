/*
 * Registers a fixed entry keyed "LiveWallpaper" that has no switch and is flagged off the main
 * list. It always reports enabled and ignores every toggle call.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class LiveWallpaperFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int
) : Feature(
    key = "LiveWallpaper",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    isVisibleInMain = false,
    sortOrder = sortOrder
) {
    /**
     * Always true, because no view model flag backs this entry and onToggle below never changes
     * anything.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
