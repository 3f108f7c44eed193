/*
 * Runs FreezeManager.freezeAll only; unlike freezeAutomaticApps, it does not refresh the picked
 * apps afterward.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.FreezeManager

internal suspend fun MainViewModel.freezeAllAuto(context: Context) {
    FreezeManager.freezeAll(context)
}
