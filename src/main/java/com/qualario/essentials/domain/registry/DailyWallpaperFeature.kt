/*
 * Registers "Daily Wallpaper" as a launcher-style entry: a click opens WallpaperActivity. It has
 * no toggle state, so isEnabled is fixed at true and onToggle discards its argument.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import android.content.Intent
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.ui.activities.WallpaperActivity
import com.qualario.essentials.viewmodels.MainViewModel

class DailyWallpaperFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Daily Wallpaper",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false,
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
    override fun onClick(context: Context, viewModel: MainViewModel) {
        // No extras or flags are set on the Intent, so WallpaperActivity starts with nothing
        // passed from here.
        context.startActivity(Intent(context, WallpaperActivity::class.java))
    }
}
