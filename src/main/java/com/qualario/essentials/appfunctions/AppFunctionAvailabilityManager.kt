/*
 * Switches the app's App Functions endpoint (EssentialsAppFunctionService, which lets the system
 * and assistant apps call the app's functions) on or off with what the device supports: on from
 * Android 16, where App Functions exist, off below it, so the system never lists an endpoint it
 * can't serve. It only writes the component's enabled state, and only when that changes. A build
 * whose manifest doesn't declare the endpoint has nothing to switch (logged).
 */
package com.qualario.essentials.appfunctions

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

object AppFunctionAvailabilityManager {
    private const val TAG = "AppFunctionAvailability"
    private const val SERVICE = "com.qualario.essentials.appfunctions.EssentialsAppFunctionService"

    /** Android 16 (API 36), the first with App Functions. */
    private const val FIRST_SDK = 36

    fun updateAvailability(context: Context) {
        val component = ComponentName(context.packageName, SERVICE)
        val wanted = if (Build.VERSION.SDK_INT >= FIRST_SDK) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        val packageManager = context.packageManager
        try {
            packageManager.getServiceInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS)
        } catch (_: PackageManager.NameNotFoundException) {
            Log.i(TAG, "$SERVICE is not declared in this build")
            return
        }
        if (packageManager.getComponentEnabledSetting(component) != wanted) {
            packageManager.setComponentEnabledSetting(component, wanted, PackageManager.DONT_KILL_APP)
        }
    }
}
