/*
 * Permission checks that features call directly, and the ways the app asks for permissions: the
 * system settings page of each special permission, and runtime requests. hasCallPermissions is
 * true when the app holds everything call sync with the watch needs: read phone state, answer
 * phone calls and read contacts.
 */
package com.qualario.essentials.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.qualario.essentials.domain.model.AppPermission

object PermissionUtils {
    fun hasCallPermissions(context: Context): Boolean = AppPermission.WATCH_CALL_SYNC.isGranted(context)

    fun hasBluetoothPermission(context: Context): Boolean = AppPermission.BLUETOOTH.isGranted(context)

    fun hasStoragePermission(context: Context): Boolean = AppPermission.STORAGE.isGranted(context)

    fun isPostNotificationsEnabled(context: Context): Boolean = AppPermission.POST_NOTIFICATIONS.isGranted(context)

    fun hasUsageStatsPermission(context: Context): Boolean = AppPermission.USAGE_STATS.isGranted(context)

    // Quick Settings tiles
    fun isAccessibilityServiceEnabled(context: Context): Boolean = AppPermission.ACCESSIBILITY.isGranted(context)

    fun canWriteSecureSettings(context: Context): Boolean = AppPermission.WRITE_SECURE_SETTINGS.isGranted(context)

    fun openAccessibilitySettings(context: Context) = open(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    fun openOverlaySettings(context: Context) =
        open(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context)))

    fun openWriteSettings(context: Context) =
        open(context, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri(context)))

    fun openNotificationPolicySettings(context: Context) =
        open(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))

    fun openUsageStatsSettings(context: Context) = open(context, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))

    fun openBubbleSettings(context: Context) =
        open(context, Intent(Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))

    /** All-files access from Android 11; before it the app's details page, where storage is granted. */
    fun openManageExternalStorageSettings(context: Context) = open(
        context,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))
        }
    )

    /**
     * Asks for runtime [permissions]; those the system doesn't know yet on this version are left
     * out, and nothing is asked when none is left.
     */
    fun requestPermissionsSafely(activity: Activity, permissions: Array<String>, requestCode: Int) {
        val known = permissions.filter {
            runCatching { activity.packageManager.getPermissionInfo(it, 0) }.isSuccess
        }
        if (known.isNotEmpty()) ActivityCompat.requestPermissions(activity, known.toTypedArray(), requestCode)
    }

    /**
     * The local network permission is a runtime permission only on newer systems: asked from the
     * activity when there is one and the system knows it, else the app's details page is opened.
     */
    fun requestLocalNetwork(context: Context, activity: Activity?) {
        if (activity != null && runCatching { activity.packageManager.getPermissionInfo(LOCAL_NETWORK, 0) }.isSuccess) {
            ActivityCompat.requestPermissions(activity, arrayOf(LOCAL_NETWORK), REQUEST_LOCAL_NETWORK)
        } else {
            open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
        }
    }

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    private fun open(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
    private const val REQUEST_LOCAL_NETWORK = 111
}
