/*
 * Stores the "Sync location reached status" switch under watch_sync_location_reached_enabled in
 * "essentials_prefs". Every change is followed by a forced sync through DeviceInfoSyncManager.
 * Reads and writes share one key, and a key that was never stored reads as false.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.services.DeviceInfoSyncManager
import com.qualario.essentials.viewmodels.MainViewModel

class SyncLocationReachedStatusFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Sync location reached status",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = true,
    showWatch = false,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean {
        // Uses EssentialsApp.context because isEnabled receives no Context. The key must match the
        // one written in onToggle.
        val prefs = EssentialsApp.context.getSharedPreferences("essentials_prefs", 0)
        return prefs.getBoolean("watch_sync_location_reached_enabled", false)
    }
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("essentials_prefs", 0)
        // apply makes the new value visible in memory at once, before the sync call below, while
        // the disk write happens in the background.
        prefs.edit().putBoolean("watch_sync_location_reached_enabled", enabled).apply()
        // Called whether the feature is turned on or off, so disabling it also causes a sync.
        DeviceInfoSyncManager.forceSync(context)
    }
}
