/*
 * Turns each AppPermission into a PermissionItem, the data a permission card or sheet shows: icon,
 * title, description, dependent features, button labels and click handlers. The main
 * getPermissionItem reads the granted flags from MainViewModel when it is called and wires each
 * button to settings screens, runtime permission requests, clipboard copies of shell commands, or
 * root or Shizuku grants. Most of those paths then call viewModel.check so the flags can refresh.
 * The other methods build on it: lookup by string key, batch builds that drop SHIZUKU and the root
 * or Shizuku actions and remove items with the same title, and a text search over every item.
 */
package com.qualario.essentials.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.domain.registry.PermissionRegistry
import com.qualario.essentials.ui.core.sheets.PermissionItem
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so each call builds fresh items from the current view-model values.
 */
object PermissionUIHelper {

    /**
     * The returned item is a snapshot, because every label and isActionEnabled flag comes from
     * `.value` at build time. After a grant or a check, the caller must call this again to show
     * the new state. The activity argument is optional. Branches that need an Activity do nothing
     * when it is null, fall back to a settings screen, or walk the context chain to look for one.
     */
    fun getPermissionItem(
        permission: AppPermission,
        context: Context,
        viewModel: MainViewModel,
        activity: Activity? = null
    ): PermissionItem {
        // AppPermission is an enum used with `when` as an expression, so the compiler requires a
        // branch for every entry. Adding a new entry means adding a branch here.
        return when (permission) {
            // The button label switches to label_enabled once the accessibility flag is set. The
            // click handler always opens the accessibility settings, whatever the current state.
            AppPermission.ACCESSIBILITY -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_accessibility_desc_common,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isAccessibilityEnabled.value) R.string.label_enabled else R.string.perm_action_enable,
                    onActionClick = { PermissionUtils.openAccessibilitySettings(context) },
                    isActionEnabled = viewModel.isAccessibilityEnabled.value
                )
            }

            // Offers three ways to grant. The primary action copies an adb command to the
            // clipboard for the user to run from a computer. The secondary action re-checks state
            // through viewModel.check. The role action grants on the device through root or
            // Shizuku. isActionRoleAvailable follows the chosen mode: root availability when root
            // is enabled, otherwise whether Shizuku permission is held.
            AppPermission.WRITE_SECURE_SETTINGS -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_write_secure_desc_common,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isWriteSecureSettingsEnabled.value) R.string.perm_action_granted else R.string.perm_action_copy_adb,
                    onActionClick = {
                        val command = "adb shell pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS"
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText("adb_command", command)
                        clipboard.setPrimaryClip(clip)
                    },
                    secondaryActionText = R.string.perm_action_check,
                    onSecondaryActionClick = { viewModel.check(context) },
                    isActionEnabled = viewModel.isWriteSecureSettingsEnabled.value,
                    roleActionText = if (viewModel.isRootEnabled.value) R.string.perm_action_grant_root else R.string.perm_action_grant_shizuku,
                    isActionRoleAvailable = if (viewModel.isRootEnabled.value) viewModel.isRootAvailable.value else com.qualario.essentials.utils.ShizukuUtils.hasPermission(),
                    onActionRoleClick = {
                        if (viewModel.isRootEnabled.value) {
                            // Runs on the device itself, so the command has no `adb shell` prefix,
                            // unlike the clipboard copy above.
                            val command = "pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS"
                            // State is re-checked only when the root command reports success. On
                            // failure the item keeps its old labels.
                            if (com.qualario.essentials.utils.RootUtils.runCommand(command)) {
                                viewModel.check(context)
                            }
                        } else {
                            // In Shizuku mode the grant helper's boolean result decides whether to
                            // re-check, the same as on the root path.
                            if (com.qualario.essentials.utils.ShizukuUtils.grantWriteSecureSettingsPermission()) {
                                viewModel.check(context)
                            }
                        }
                    },
                    instructions = R.string.perm_write_secure_instructions
                )
            }

            // The description depends on the registry's feature list for this permission. If that
            // list includes feat_freeze_title, the freeze wording is used; otherwise the lighting
            // wording is used.
            AppPermission.NOTIFICATION_LISTENER -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = if (PermissionRegistry.getFeatures(permission).contains(R.string.feat_freeze_title)) R.string.perm_notif_listener_desc_freeze else R.string.perm_notif_listener_desc_lighting,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isNotificationListenerEnabled.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { viewModel.requestNotificationListenerPermission(context) },
                    isActionEnabled = viewModel.isNotificationListenerEnabled.value
                )
            }

            // This branch and the next two follow the same pattern: a fixed description, a granted
            // flag from the view model, and a click that opens the matching system settings page.
            // None of them calls check afterwards.
            AppPermission.DRAW_OVERLAYS -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_overlay_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isOverlayPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { PermissionUtils.openOverlaySettings(context) },
                    isActionEnabled = viewModel.isOverlayPermissionGranted.value
                )
            }

            AppPermission.WRITE_SETTINGS -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_write_settings_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isWriteSettingsEnabled.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { PermissionUtils.openWriteSettings(context) },
                    isActionEnabled = viewModel.isWriteSettingsEnabled.value
                )
            }

            AppPermission.NOTIFICATION_POLICY -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_notif_policy_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isNotificationPolicyAccessGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { PermissionUtils.openNotificationPolicySettings(context) },
                    isActionEnabled = viewModel.isNotificationPolicyAccessGranted.value
                )
            }

            // Grants through one of two paths, depending on whether an Activity was passed in.
            AppPermission.POST_NOTIFICATIONS -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.permission_post_notifications_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isPostNotificationsEnabled.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (activity != null) {
                            // With an Activity, asks for the runtime permission directly, passing
                            // 103 to requestPermissionsSafely.
                            PermissionUtils.requestPermissionsSafely(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 103)
                        } else {
                            // Without an Activity, opens the app's notification settings, but only
                            // on API 33 (TIRAMISU) and above. Below that level, with no Activity,
                            // the click does nothing.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                val intent = android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                                // Needs FLAG_ACTIVITY_NEW_TASK because context may not be an
                                // Activity.
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }
                        }
                    },
                    isActionEnabled = viewModel.isPostNotificationsEnabled.value
                )
            }

            // The click does nothing when activity is null, because this branch has no settings
            // fallback.
            AppPermission.READ_PHONE_STATE -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.permission_read_phone_state_desc_call_vibrations,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isReadPhoneStateEnabled.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (activity != null) {
                            // Passes 102 to requestPermissionsSafely.
                            PermissionUtils.requestPermissionsSafely(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), 102)
                        }
                    },
                    isActionEnabled = viewModel.isReadPhoneStateEnabled.value
                )
            }

            // The request needs a ComponentActivity. A plain Activity, or null, fails the safe
            // cast, and the click then does nothing.
            AppPermission.LOCATION -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_location_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isLocationPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        (activity as? ComponentActivity)?.let { 
                            // Hands the ComponentActivity to the view model, which makes the
                            // request itself.
                            viewModel.requestLocationPermission(it)
                        }
                    },
                    isActionEnabled = viewModel.isLocationPermissionGranted.value
                )
            }

            // Uses the same ComponentActivity rule as LOCATION. Background location is requested
            // through its own view-model method.
            AppPermission.BACKGROUND_LOCATION -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_bg_location_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isBackgroundLocationPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        (activity as? ComponentActivity)?.let { 
                            viewModel.requestBackgroundLocationPermission(it)
                        }
                    },
                    isActionEnabled = viewModel.isBackgroundLocationPermissionGranted.value
                )
            }

            // The label shows label_enabled once the device-admin flag is set. The click goes to
            // the view model, which receives only the context.
            AppPermission.DEVICE_ADMIN -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_device_admin_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isDeviceAdminEnabled.value) R.string.label_enabled else R.string.action_enable_in_settings,
                    onActionClick = { viewModel.requestDeviceAdmin(context) },
                    isActionEnabled = viewModel.isDeviceAdminEnabled.value
                )
            }
            
            // The primary action only re-runs viewModel.check. This branch has no separate grant
            // step, so the granted flag changes only through what that check finds.
            AppPermission.ROOT -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_root_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isRootPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { viewModel.check(context) },
                    isActionEnabled = viewModel.isRootPermissionGranted.value
                )
            }

            // Behaves as two cards in one. When root mode is enabled, the icon, title,
            // description, label and enabled flag all describe root. Otherwise they describe
            // Shizuku. Only dependentFeatures stays tied to the SHIZUKU entry in both modes.
            AppPermission.SHIZUKU -> {
                PermissionItem(
                    icon = if (viewModel.isRootEnabled.value) R.drawable.rounded_numbers_24 else permission.iconRes,
                    title = if (viewModel.isRootEnabled.value) R.string.perm_root_title else permission.titleRes,
                    description = if (viewModel.isRootEnabled.value) R.string.perm_root_desc else R.string.perm_shizuku_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isRootEnabled.value) {
                        // Root mode: the label follows isRootPermissionGranted.
                        if (viewModel.isRootPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant
                    } else {
                        // Shizuku mode: the label follows isShizukuPermissionGranted.
                        if (viewModel.isShizukuPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant
                    },
                    onActionClick = {
                        if (viewModel.isRootEnabled.value) {
                            // Root mode has no explicit request, so the click just re-checks
                            // state.
                            viewModel.check(context)
                        } else {
                            // Shizuku mode asks the view model to request Shizuku permission. This
                            // call does not check state afterwards.
                            viewModel.requestShizukuPermission()
                        }
                    },
                    isActionEnabled = if (viewModel.isRootEnabled.value) viewModel.isRootPermissionGranted.value else viewModel.isShizukuPermissionGranted.value
                )
            }
            
            // Shows the calendar-sync feature text as its description. The card counts as granted
            // according to isCalendarPermissionGranted.
            AppPermission.READ_CALENDAR -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.feat_calendar_sync_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isCalendarPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (activity != null) {
                            // Requests read and write calendar access together, passing 104. The
                            // click does nothing when activity is null.
                            PermissionUtils.requestPermissionsSafely(activity, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), 104)
                        }
                    },
                    isActionEnabled = viewModel.isCalendarPermissionGranted.value
                )
            }

            // The description switches to the app-lock wording when the view model's
            // isUseUsageAccess flag is on. The click always opens the usage-access settings.
            AppPermission.USAGE_STATS -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = if (viewModel.isUseUsageAccess.value) R.string.perm_usage_stats_desc_app_lock else R.string.perm_usage_stats_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isUsageStatsPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { PermissionUtils.openUsageStatsSettings(context) },
                    isActionEnabled = viewModel.isUsageStatsPermissionGranted.value
                )
            }

            // Opens the system default-apps screen so the user can pick the browser.
            AppPermission.DEFAULT_BROWSER -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_default_browser_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isDefaultBrowserSet.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            // Any exception from starting the default-apps screen is caught, and
                            // the general settings screen opens instead.
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // The fallback start is not wrapped in a try, so an exception here
                            // reaches the caller of the click handler.
                            val fallback = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                            fallback.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(fallback)
                        }
                    },
                    isActionEnabled = viewModel.isDefaultBrowserSet.value
                )
            }

            // The permission set requested depends on the API level. The click does nothing
            // without an Activity.
            AppPermission.BLUETOOTH -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_nearby_devices_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isBluetoothPermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (activity != null) {
                            // API 31 (S) and above use the runtime nearby-devices pair,
                            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
                            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                arrayOf(
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_SCAN
                                )
                            } else {
                                // Below API 31, the legacy BLUETOOTH and BLUETOOTH_ADMIN pair is
                                // requested instead.
                                arrayOf(
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN
                                )
                            }
                            // Whichever pair was chosen is requested in one call, passing 105.
                            PermissionUtils.requestPermissionsSafely(activity, permissions, 105)
                        }
                    },
                    isActionEnabled = viewModel.isBluetoothPermissionGranted.value
                )
            }
            
            // Unlike most branches, the granted state comes straight from PackageManager rather
            // than from the view model.
            AppPermission.REQUEST_INSTALL_PACKAGES -> {
                // Read once here and used for both the label and the enabled flag, so the two
                // always agree within one item.
                val isGranted = context.packageManager.canRequestPackageInstalls()
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_install_packages_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (isGranted) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            // The `package:` URI takes the user to this app's entry in the
                            // unknown-sources settings.
                            data = android.net.Uri.parse("package:${context.packageName}")
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    },
                    isActionEnabled = isGranted
                )
            }

            // Reads the granted state directly through ContextCompat. dependentFeatures is a fixed
            // single-entry list rather than a registry lookup.
            AppPermission.READ_CONTACTS -> {
                val isGranted = androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED

                // When no Activity was passed, looks for one by unwrapping the context.
                val finalActivity = activity ?: run {
                    var ctx = context
                    // Steps through baseContext links until it reaches an Activity or a context
                    // that is not a ContextWrapper.
                    while (ctx is android.content.ContextWrapper) {
                        if (ctx is Activity) break
                        ctx = ctx.baseContext
                    }
                    // Ends as null when the chain contains no Activity. For example, an
                    // application context stops the loop without finding one.
                    ctx as? Activity
                }

                // A found Activity leads to a runtime request. With no Activity, the app details
                // settings page opens instead.
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_contacts_desc,
                    dependentFeatures = listOf(R.string.pixel_search_results_contacts_title),
                    actionButtonText = if (isGranted) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (finalActivity != null) {
                            // Passes 110 to requestPermissionsSafely.
                            PermissionUtils.requestPermissionsSafely(
                                finalActivity,
                                arrayOf(Manifest.permission.READ_CONTACTS),
                                110
                            )
                        } else {
                            // Fallback to settings if no activity context available
                            val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // Builds a `package:<packageName>` URI so the details page opens
                                // for this app.
                                data = android.net.Uri.fromParts("package", context.packageName, null)
                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(intent)
                        }
                    },
                    isActionEnabled = isGranted
                )
            }
            // Counts as granted only when all three permissions are held: phone state, answer
            // calls and contacts.
            AppPermission.WATCH_CALL_SYNC -> {
                val hasPhoneState = androidx.core.content.ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_PHONE_STATE
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val hasAnswerCalls = androidx.core.content.ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ANSWER_PHONE_CALLS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val hasContacts = androidx.core.content.ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_CONTACTS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // For example, holding READ_PHONE_STATE and READ_CONTACTS but not
                // ANSWER_PHONE_CALLS gives false, and the button keeps showing the grant label.
                val isGranted = hasPhoneState && hasAnswerCalls && hasContacts

                // Uses the same context-unwrapping search as READ_CONTACTS.
                val finalActivity = activity ?: run {
                    var ctx = context
                    while (ctx is android.content.ContextWrapper) {
                        if (ctx is Activity) break
                        ctx = ctx.baseContext
                    }
                    ctx as? Activity
                }

                // dependentFeatures comes from the READ_PHONE_STATE registry entry rather than
                // from this permission. The click does nothing when no Activity is found.
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.watch_call_sync_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(AppPermission.READ_PHONE_STATE),
                    actionButtonText = if (isGranted) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (finalActivity != null) {
                            // Requests all three permissions in one call, passing 109.
                            val perms = mutableListOf(
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CONTACTS
                            )
                            perms.add(Manifest.permission.ANSWER_PHONE_CALLS)
                            PermissionUtils.requestPermissionsSafely(finalActivity, perms.toTypedArray(), 109)
                        }
                    },
                    isActionEnabled = isGranted
                )
            }

            // Reads the granted state from PermissionUtils.hasStoragePermission instead of the
            // view model.
            AppPermission.STORAGE -> {
                val isGranted = PermissionUtils.hasStoragePermission(context)
                
                // Uses the same Activity search as the contacts branches. Only the pre-API-30 path
                // below uses the result.
                val finalActivity = activity ?: run {
                    var ctx = context
                    while (ctx is android.content.ContextWrapper) {
                        if (ctx is Activity) break
                        ctx = ctx.baseContext
                    }
                    ctx as? Activity
                }

                // Uses the files-and-media wording when the registry lists
                // pixel_search_results_files_title among this permission's features. Otherwise it
                // uses the general storage wording.
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = if (PermissionRegistry.getFeatures(permission).contains(R.string.pixel_search_results_files_title)) R.string.perm_files_media_desc else R.string.perm_storage_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (isGranted) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            // On API 30 (R) and above, always opens the manage-all-files settings,
                            // whether or not an Activity exists.
                            PermissionUtils.openManageExternalStorageSettings(context)
                        } else {
                            // Below API 30, asks for READ_EXTERNAL_STORAGE at runtime when an
                            // Activity was found.
                            if (finalActivity != null) {
                                PermissionUtils.requestPermissionsSafely(
                                    finalActivity,
                                    arrayOf(
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                    ),
                                    110
                                )
                            } else {
                                // Below API 30 with no Activity, falls back to the same settings
                                // helper used on newer releases.
                                PermissionUtils.openManageExternalStorageSettings(context)
                            }
                        }
                    },
                    isActionEnabled = isGranted
                )
            }

            // Passes both context and the possibly null activity to
            // PermissionUtils.requestLocalNetwork, which decides how the request is made.
            AppPermission.LOCAL_NETWORK -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_local_network_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isLocalNetworkGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = {
                        PermissionUtils.requestLocalNetwork(context, activity)
                    },
                    isActionEnabled = viewModel.isLocalNetworkGranted.value
                )
            }
            // Uses the same three-way layout as WRITE_SECURE_SETTINGS. Here the copied command is
            // an appops setting rather than a permission grant.
            AppPermission.SENSITIVE_NOTIFICATIONS -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_sensitive_notifications_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isSensitiveNotificationsGranted.value) R.string.perm_action_granted else R.string.perm_action_copy_adb,
                    onActionClick = {
                        val command = "adb shell appops set ${context.packageName} RECEIVE_SENSITIVE_NOTIFICATIONS allow"
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText("adb_command", command)
                        clipboard.setPrimaryClip(clip)
                    },
                    secondaryActionText = R.string.perm_action_check,
                    onSecondaryActionClick = { viewModel.check(context) },
                    isActionEnabled = viewModel.isSensitiveNotificationsGranted.value,
                    roleActionText = if (viewModel.isRootEnabled.value) R.string.perm_action_grant_root else R.string.perm_action_grant_shizuku,
                    isActionRoleAvailable = if (viewModel.isRootEnabled.value) viewModel.isRootAvailable.value else com.qualario.essentials.utils.ShizukuUtils.hasPermission(),
                    onActionRoleClick = {
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                            // The grant runs on the IO dispatcher so its work stays off the main
                            // thread.
                            com.qualario.essentials.utils.PermissionGrantUtil.grantSensitiveNotifications(context)
                            // Switches back to Main before re-checking. The grant helper's result
                            // is not read, so check runs every time.
                            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                                viewModel.check(context)
                            }
                        }
                    },
                    instructions = R.string.perm_sensitive_notifications_instructions
                )
            }
            // The primary action opens the bubble settings. The secondary action copies the shell
            // command to the clipboard. The role action runs that same command through root or
            // Shizuku.
            AppPermission.NOTIFICATION_BUBBLES -> {
                PermissionItem(
                    icon = permission.iconRes,
                    title = permission.titleRes,
                    description = R.string.perm_bubbles_desc,
                    dependentFeatures = PermissionRegistry.getFeatures(permission),
                    actionButtonText = if (viewModel.isBubblePermissionGranted.value) R.string.perm_action_granted else R.string.perm_action_grant,
                    onActionClick = { PermissionUtils.openBubbleSettings(context) },
                    secondaryActionText = R.string.perm_action_copy_adb,
                    onSecondaryActionClick = { 
                        val command = "cmd notification set_bubbles ${context.packageName} 1 && cmd notification set_bubbles_channel ${context.packageName} bubble_web_preview_channel true"
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText("adb_command", command)
                        clipboard.setPrimaryClip(clip)
                    },
                    isActionEnabled = viewModel.isBubblePermissionGranted.value,
                    roleActionText = if (viewModel.isRootEnabled.value) R.string.perm_action_grant_root else R.string.perm_action_grant_shizuku,
                    isActionRoleAvailable = if (viewModel.isRootEnabled.value) viewModel.isRootAvailable.value else com.qualario.essentials.utils.ShizukuUtils.hasPermission(),
                    onActionRoleClick = {
                        val command = "cmd notification set_bubbles ${context.packageName} 1 && cmd notification set_bubbles_channel ${context.packageName} bubble_web_preview_channel true"
                        if (viewModel.isRootEnabled.value) {
                            // Root path: state is re-checked only when the command reports
                            // success.
                            if (com.qualario.essentials.utils.RootUtils.runCommand(command)) {
                                viewModel.check(context)
                            }
                        } else {
                            // Shizuku path: the command's result is not read, so state is always
                            // re-checked afterwards.
                            com.qualario.essentials.utils.ShizukuUtils.runCommand(command)
                            viewModel.check(context)
                        }
                    },
                    instructions = R.string.perm_bubbles_instructions
                )
            }
        }
    }

    /**
     * Looks up the enum by its string key. An unknown key returns null.
     */
    fun getPermissionItem(
        key: String,
        context: Context,
        viewModel: MainViewModel,
        activity: Activity? = null
    ): PermissionItem? {
        // Callers such as getPermissionItemsFromKeys rely on this null to drop unknown keys.
        val permission = AppPermission.fromKey(key) ?: return null
        // If activity is null, try to find it from context if possible
        val resolvedActivity = activity ?: run {
            // Unwraps the context to look for an Activity, the same way the contacts branches do.
            // Here the search runs for every permission before the enum overload is called.
            var ctx = context
            while (ctx is android.content.ContextWrapper) {
                // Leaves the run block with the first Activity found. If none is found, the block
                // yields null.
                if (ctx is Activity) return@run ctx
                ctx = ctx.baseContext
            }
            null
        }
        // Hands the resolved Activity on, so Activity-dependent branches can work even when the
        // caller passed only a context.
        return getPermissionItem(permission, context, viewModel, resolvedActivity)
    }


    /**
     * Builds the list shown when several permissions are requested by key.
     */
    fun getPermissionItemsFromKeys(
        keys: List<String>,
        context: Context,
        viewModel: MainViewModel,
        activity: Activity? = null
    ): List<PermissionItem> {
        // The "SHIZUKU" key (any case) is dropped before lookup, and unknown keys disappear through
        // mapNotNull. Every remaining item loses its root or Shizuku action. distinctBy keeps only
        // the first item for each title. For example, the keys [ROOT, ROOT] produce a single item.
        return keys
            .filter { !it.equals("SHIZUKU", ignoreCase = true) }
            .mapNotNull { getPermissionItem(it, context, viewModel, activity) }
            .map { it.copy(roleActionText = null, isActionRoleAvailable = false, onActionRoleClick = null) }
            .distinctBy { it.title }
    }

    /**
     * The enum version of the key list builder. Every entry has a branch, so no item is null and
     * plain map is enough.
     */
    fun getPermissionItemsFromEnums(
        permissions: List<AppPermission>,
        context: Context,
        viewModel: MainViewModel,
        activity: Activity? = null
    ): List<PermissionItem> {
        // Applies the same pipeline as the key version: drop SHIZUKU, remove role actions, keep
        // the first item per title.
        return permissions
            .filter { it != AppPermission.SHIZUKU }
            .map { getPermissionItem(it, context, viewModel, activity) }
            .map { it.copy(roleActionText = null, isActionRoleAvailable = false, onActionRoleClick = null) }
            .distinctBy { it.title }
    }

    /**
     * Covers every AppPermission entry except SHIZUKU, in enum declaration order, with role
     * actions removed.
     */
    fun getAllPermissionItems(
        context: Context,
        viewModel: MainViewModel,
        activity: Activity? = null
    ): List<PermissionItem> {
        // Rebuilds every item on each call, so the result reflects the view model's current flags.
        return getPermissionItemsFromEnums(AppPermission.entries, context, viewModel, activity)
    }

    /**
     * Search permissions by matching query against title, description, or dependent features
     */
    fun searchPermissions(
        context: Context,
        query: String,
        viewModel: MainViewModel,
        activity: Activity? = null
    ): List<PermissionItem> {
        // Trims spaces first, so a query of " lock " matches as "lock".
        val trimmedQuery = query.trim()
        // An empty or whitespace-only query returns no results rather than the full list.
        if (trimmedQuery.isEmpty()) {
            return emptyList()
        }

        // Resolves each item's title and description to text, whether they hold a resource id or a
        // plain string. Any other type becomes an empty string that only matches nothing.
        return getAllPermissionItems(context, viewModel, activity).filter { item ->
            val titleStr = when (item.title) {
                is Int -> context.getString(item.title)
                is String -> item.title
                else -> ""
            }
            val descStr = when (item.description) {
                is Int -> context.getString(item.description)
                is String -> item.description
                else -> ""
            }
            
            // Only feature lookups are guarded. A feature id that fails to resolve counts as empty
            // text instead of throwing, but title and description lookups are not guarded.
            val hasMatchingFeature = item.dependentFeatures.any { feature ->
                val featureStr = when (feature) {
                    is Int -> try { context.getString(feature) } catch (e: Exception) { "" }
                    is String -> feature
                    else -> ""
                }
                // Matching ignores case and looks for the query anywhere in the text. For example,
                // "call" matches a feature named "Call vibrations".
                featureStr.contains(trimmedQuery, ignoreCase = true)
            }

            // An item is kept when its title, its description or any one of its dependent features
            // contains the query.
            titleStr.contains(trimmedQuery, ignoreCase = true) ||
                    descStr.contains(trimmedQuery, ignoreCase = true) ||
                    hasMatchingFeature
        }
    }
}
