/*
 * Shows a ten-step countdown notification, then freezes the package on the IO dispatcher, clears
 * its notification and removes it from activeCountdowns.
 */
package com.qualario.essentials.services.handlers

import android.util.Log
import com.qualario.essentials.utils.FreezeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun AppFlowHandler.runAutoArchiveCountdown(packageName: String, appName: String) {
    Log.d("AppFlowHandler", "Countdown job started for $packageName")
    
    // Each tick is followed by a one-second delay, so the freeze starts about ten seconds after
    // entry.
    for (i in 10 downTo 1) {
        Log.d("AppFlowHandler", "Countdown for $packageName: $i")
        showCountdownNotification(packageName, appName, i)
        delay(1000.milliseconds)
    }
    
    Log.d("AppFlowHandler", "Countdown finished for $packageName, freezing...")
    val success = withContext(Dispatchers.IO) {
        FreezeManager.freezeApp(context, packageName)
    }
    Log.d("AppFlowHandler", "Freeze result for $packageName: $success")
    
    // Cleanup runs whether or not the freeze succeeded.
    cancelNotification(packageName)
    activeCountdowns.remove(packageName)
}
