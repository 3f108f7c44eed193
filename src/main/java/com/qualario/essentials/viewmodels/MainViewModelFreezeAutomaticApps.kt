/*
 * Runs FreezeManager.freezeAll, then refreshes the picked apps so they reflect the change.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.FreezeManager

internal suspend fun MainViewModel.freezeAutomaticApps(context: Context) {
    FreezeManager.freezeAll(context)
    refreshFreezePickedApps(context)
}
