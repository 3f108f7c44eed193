/*
 * Runs FreezeManager.freezeAllManual without refreshing the picked apps, unlike freezeAllApps.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.FreezeManager

internal suspend fun MainViewModel.freezeAllManual(context: Context) {
    FreezeManager.freezeAllManual(context)
}
