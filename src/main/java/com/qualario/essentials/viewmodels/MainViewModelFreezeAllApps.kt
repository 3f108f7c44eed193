/*
 * Runs FreezeManager.freezeAllManual, then refreshes the picked apps so they reflect the change.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.FreezeManager

internal suspend fun MainViewModel.freezeAllApps(context: Context) {
    FreezeManager.freezeAllManual(context)
    refreshFreezePickedApps(context)
}
