/*
 * Keeps the "Sync sound mode" switch in the "essentials_prefs" SharedPreferences and triggers
 * DeviceInfoSyncManager after every change. isEnabled and onToggle use the same key, which
 * defaults to false when it has never been set.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.services.DeviceInfoSyncManager
import com.qualario.essentials.viewmodels.MainViewModel

class SyncSoundModeFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Sync sound mode",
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
        // isEnabled gets no Context, so it reads through EssentialsApp.context.
        val prefs = EssentialsApp.context.getSharedPreferences("essentials_prefs", 0)
        return prefs.getBoolean("watch_sync_sound_mode_enabled", false)
    }
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("essentials_prefs", 0)
        // apply updates the in-memory prefs immediately and writes to disk asynchronously. Reads
        // of this key made after this line, including any during forceSync, already return the new
        // value.
        prefs.edit().putBoolean("watch_sync_sound_mode_enabled", enabled).apply()
        // Runs for both true and false, so switching off also triggers a sync.
        DeviceInfoSyncManager.forceSync(context)
    }
}
