/*
 * The 24 permissions and accesses features can need, each with a title and an icon. isGranted
 * asks the system at call time and keeps nothing. fromKey maps a permission key such as
 * "ACCESSIBILITY" or "write_secure_settings" to a value, ignoring case.
 */
package com.qualario.essentials.domain.model

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.qualario.essentials.R
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.utils.ShizukuUtils

enum class AppPermission(val titleRes: Int, val iconRes: Int) {
    ACCESSIBILITY(R.string.perm_accessibility_title, R.drawable.rounded_accessibility_new_24),
    WRITE_SECURE_SETTINGS(R.string.perm_write_secure_title, R.drawable.rounded_admin_panel_settings_24),
    NOTIFICATION_LISTENER(R.string.perm_notif_listener_title, R.drawable.rounded_notifications_unread_24),
    DRAW_OVERLAYS(R.string.perm_overlay_title, R.drawable.reopen_window_24px),
    WRITE_SETTINGS(R.string.perm_write_settings_title, R.drawable.rounded_settings_24),
    NOTIFICATION_POLICY(R.string.perm_notif_policy_title, R.drawable.rounded_do_not_disturb_on_24),
    POST_NOTIFICATIONS(R.string.permission_post_notifications_title, R.drawable.rounded_chat_bubble_24),
    READ_PHONE_STATE(R.string.permission_read_phone_state_title, R.drawable.rounded_mobile_24),
    LOCATION(R.string.perm_location_title, R.drawable.rounded_my_location_24),
    BACKGROUND_LOCATION(R.string.perm_bg_location_title, R.drawable.rounded_distance_24),
    DEVICE_ADMIN(R.string.perm_device_admin_title, R.drawable.rounded_shield_24),
    ROOT(R.string.perm_root_title, R.drawable.rounded_numbers_24),
    SHIZUKU(R.string.perm_shizuku_title, R.drawable.rounded_adb_24),
    READ_CALENDAR(R.string.perm_calendar_title, R.drawable.rounded_date_range_24),
    USAGE_STATS(R.string.perm_usage_stats_title, R.drawable.rounded_data_usage_24),
    DEFAULT_BROWSER(R.string.perm_default_browser_title, R.drawable.rounded_globe_24),
    BLUETOOTH(R.string.perm_nearby_devices_title, R.drawable.rounded_bluetooth_24),
    REQUEST_INSTALL_PACKAGES(R.string.perm_install_packages_title, R.drawable.rounded_download_24),
    READ_CONTACTS(R.string.perm_contacts_title, R.drawable.rounded_person_24),
    WATCH_CALL_SYNC(R.string.watch_call_sync_title, R.drawable.rounded_call_log_24),
    STORAGE(R.string.perm_storage_title, R.drawable.rounded_folder_24),
    LOCAL_NETWORK(R.string.perm_local_network_title, R.drawable.rounded_lan_24),
    SENSITIVE_NOTIFICATIONS(R.string.perm_sensitive_notifications_title, R.drawable.rounded_visibility_24),
    NOTIFICATION_BUBBLES(R.string.perm_bubbles_title, R.drawable.rounded_bubble_24);

    /**
     * Asks the system whether this app holds the permission now. ACCESSIBILITY means one of this
     * app's accessibility services is on; ROOT is granted only while root mode is on in the app
     * and `su` works (see [ShellUtils.hasPermission]); SHIZUKU needs a running Shizuku that has
     * granted this app. STORAGE is all-files access from Android 11 and write access before it.
     * LOCAL_NETWORK is a runtime permission only from API 37 and SENSITIVE_NOTIFICATIONS an app
     * op only from Android 15, so below those each counts as granted; NOTIFICATION_BUBBLES is
     * never granted below Android 10, which has no bubbles.
     */
    fun isGranted(context: Context): Boolean = when (this) {
        ACCESSIBILITY -> {
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty()
            enabled.split(':').any { it.startsWith(context.packageName + "/") }
        }
        WRITE_SECURE_SETTINGS -> holds(context, Manifest.permission.WRITE_SECURE_SETTINGS)
        NOTIFICATION_LISTENER ->
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
        DRAW_OVERLAYS -> Settings.canDrawOverlays(context)
        WRITE_SETTINGS -> Settings.System.canWrite(context)
        NOTIFICATION_POLICY -> context.getSystemService(NotificationManager::class.java)
            ?.isNotificationPolicyAccessGranted == true
        POST_NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            holds(context, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        READ_PHONE_STATE -> holds(context, Manifest.permission.READ_PHONE_STATE)
        LOCATION -> holds(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            holds(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        BACKGROUND_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holds(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            LOCATION.isGranted(context)
        }
        DEVICE_ADMIN -> context.getSystemService(DevicePolicyManager::class.java)
            ?.activeAdmins.orEmpty().any { it.packageName == context.packageName }
        ROOT -> ShellUtils.isRootEnabled(context) && ShellUtils.hasPermission(context)
        SHIZUKU -> ShizukuUtils.hasPermission()
        READ_CALENDAR -> holds(context, Manifest.permission.READ_CALENDAR)
        USAGE_STATS -> opAllowed(context, AppOpsManager.OPSTR_GET_USAGE_STATS)
        DEFAULT_BROWSER -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_BROWSER) == true
        } else {
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            context.packageManager.resolveActivity(browse, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName == context.packageName
        }
        BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            holds(context, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            holds(context, Manifest.permission.BLUETOOTH)
        }
        REQUEST_INSTALL_PACKAGES -> context.packageManager.canRequestPackageInstalls()
        READ_CONTACTS -> holds(context, Manifest.permission.READ_CONTACTS)
        WATCH_CALL_SYNC -> holds(context, Manifest.permission.READ_PHONE_STATE) &&
            holds(context, Manifest.permission.ANSWER_PHONE_CALLS) &&
            holds(context, Manifest.permission.READ_CONTACTS)
        STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            opAllowed(context, AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE)
        } else {
            holds(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        LOCAL_NETWORK -> Build.VERSION.SDK_INT < 37 ||
            holds(context, "android.permission.ACCESS_LOCAL_NETWORK")
        SENSITIVE_NOTIFICATIONS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM ||
            opAllowed(context, "android:receive_sensitive_notifications")
        NOTIFICATION_BUBBLES -> {
            val manager = context.getSystemService(NotificationManager::class.java)
            when {
                manager == null -> false
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    manager.bubblePreference != NotificationManager.BUBBLE_PREFERENCE_NONE
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    @Suppress("DEPRECATION") manager.areBubblesAllowed()
                else -> false
            }
        }
    }

    private fun holds(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Whether the app op [op] is allowed for this app; an op the system does not know is not. */
    private fun opAllowed(context: Context, op: String): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(op, Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(op, Process.myUid(), context.packageName)
            }
        }.getOrDefault(AppOpsManager.MODE_ERRORED)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    companion object {
        /** The value whose name equals [key] ignoring case, or null for an unknown key. */
        fun fromKey(key: String): AppPermission? = entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
    }
}
