/*
 * Declares the "Watch eSIM Installer" entry under "Watch", with showPhone and showWatch both
 * false. isEnabled is fixed at false and onToggle does nothing. Device support depends on the
 * stored name of the watch node.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class WatchEsimInstallerFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Watch eSIM Installer",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false,
    showWatch = false,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = false
    override fun isDeviceSupported(context: Context): Boolean {
        val prefs = context.getSharedPreferences("essentials_prefs", 0)
        // A missing key or a stored null falls back to an empty name, which fails the check below.
        val name = prefs.getString("watch_node_name", "") ?: ""
        // The match is case-insensitive, so any capitalization of the phrase passes, and it may
        // appear anywhere in the name.
        return name.contains("pixel watch", ignoreCase = true)
    }
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
