/*
 * Restarts SystemUI by making it crash through a shell command, preferring Shizuku and falling
 * back to root; if neither is available with permission granted, nothing runs and nothing is
 * reported.
 */
package com.qualario.essentials.viewmodels

import androidx.lifecycle.viewModelScope
import com.qualario.essentials.utils.RootUtils
import com.qualario.essentials.utils.ShizukuUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.restartSystemUI() {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            // Shizuku is used only when it is both available and permitted.
            val isShizukuReady = ShizukuUtils.isShizukuAvailable() && ShizukuUtils.hasPermission()
            if (isShizukuReady) {
                ShizukuUtils.runCommand("am crash com.android.systemui")
            } else if (RootUtils.isRootAvailable() && RootUtils.isRootPermissionGranted()) {
                RootUtils.runCommand("am crash com.android.systemui")
            }
        }
    }
}
