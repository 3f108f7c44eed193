/*
 * Grants the app its permissions through the privileged shell (Shizuku or root, as ShellUtils
 * chooses): runtime permissions with `pm grant`, special ones with `appops set`. Nothing is run
 * when the shell can't be used.
 */
package com.qualario.essentials.utils

import android.content.Context

object PermissionGrantUtil {

    private val runtimePermissions = listOf(
        "android.permission.WRITE_SECURE_SETTINGS",
        "android.permission.POST_NOTIFICATIONS",
        "android.permission.READ_PHONE_STATE",
        "android.permission.READ_CALENDAR",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_BACKGROUND_LOCATION",
        "android.permission.BLUETOOTH_CONNECT"
    )

    private val appOps = listOf("SYSTEM_ALERT_WINDOW", "GET_USAGE_STATS", "WRITE_SETTINGS")

    /**
     * Grants every permission the app can be given from a shell. False when the shell is not
     * available (Shizuku not running or not granted, or root not granted); a single grant that
     * the system refuses does not stop the others.
     */
    fun grantAll(context: Context): Boolean {
        if (!ShellUtils.hasPermission(context)) return false
        val pkg = context.packageName
        runtimePermissions.forEach { ShellUtils.runCommand(context, "pm grant $pkg $it") }
        appOps.forEach { ShellUtils.runCommand(context, "appops set $pkg $it allow") }
        grantSensitiveNotifications(context)
        return true
    }

    /** Lets the app read the content of sensitive notifications (one-time codes) on Android 15+. */
    fun grantSensitiveNotifications(context: Context): Boolean =
        ShellUtils.runCommand(context, "appops set ${context.packageName} RECEIVE_SENSITIVE_NOTIFICATIONS allow")
}
