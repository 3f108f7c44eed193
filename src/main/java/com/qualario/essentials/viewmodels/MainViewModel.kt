/*
 * The main screen's view model. It holds, as Compose State, the permission states the features
 * gate on, a few app settings, one flag per feature, and the feature search. Feature flags live in
 * SettingsRepository: each setter writes its flag there and updates the State, and check() reads
 * them all back together with the permission states, so a flag survives a restart. The setters
 * only record the choice; starting or stopping the services behind the features is not done here.
 * The switches backed by the privileged shell (wireless display certification and other developer
 * options) live on the device instead: their setters write through Shizuku or root, and the State
 * is what the device reads back afterwards and on each check().
 */
package com.qualario.essentials.viewmodels

import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.service.IslandService
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.view.WindowManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.ActivityCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.qualario.essentials.R
import com.qualario.essentials.ShutUpShortcutActivity
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.data.repository.UpdateRepository
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.controller.NotificationLightingController
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.domain.model.MapsChannel
import com.qualario.essentials.domain.model.SnoozeChannel
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.AppStandbyInfo
import com.qualario.essentials.domain.model.BackGestureAppConfig
import com.qualario.essentials.domain.model.RestoreMode
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.domain.model.SearchResult
import com.qualario.essentials.domain.model.SystemShortcutsState
import com.qualario.essentials.domain.model.UpdateInfo
import com.qualario.essentials.receivers.EssentialsDeviceAdminReceiver
import com.qualario.essentials.services.NotificationSyncManager
import com.qualario.essentials.services.widgets.FavoritesWidget
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.utils.ScreenshotCleaner
import com.qualario.essentials.utils.PermissionUtils
import com.qualario.essentials.utils.RootUtils
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.utils.ShizukuUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val settingsRepository = SettingsRepository(application)

    /** Flags read from [settingsRepository] by [check], by key. */
    private val storedFlags = mutableMapOf<String, MutableState<Boolean>>()

    private var searchJob: Job? = null

    // Permission states, refreshed from the system by check().
    private val _isAccessibilityEnabled = mutableStateOf(false)
    val isAccessibilityEnabled: State<Boolean> = _isAccessibilityEnabled
    private val _isNotificationLightingAccessibilityEnabled = mutableStateOf(false)

    /** Notification lighting runs in the app's accessibility service, so this follows [isAccessibilityEnabled]. */
    val isNotificationLightingAccessibilityEnabled: State<Boolean> = _isNotificationLightingAccessibilityEnabled
    private val _isNotificationListenerEnabled = mutableStateOf(false)
    val isNotificationListenerEnabled: State<Boolean> = _isNotificationListenerEnabled
    private val _isOverlayPermissionGranted = mutableStateOf(false)
    val isOverlayPermissionGranted: State<Boolean> = _isOverlayPermissionGranted
    private val _isWriteSettingsEnabled = mutableStateOf(false)
    val isWriteSettingsEnabled: State<Boolean> = _isWriteSettingsEnabled
    private val _isSensitiveNotificationsGranted = mutableStateOf(false)
    val isSensitiveNotificationsGranted: State<Boolean> = _isSensitiveNotificationsGranted
    private val _isNotificationPolicyAccessGranted = mutableStateOf(false)
    val isNotificationPolicyAccessGranted: State<Boolean> = _isNotificationPolicyAccessGranted
    private val _isLocationPermissionGranted = mutableStateOf(false)
    val isLocationPermissionGranted: State<Boolean> = _isLocationPermissionGranted
    private val _isBackgroundLocationPermissionGranted = mutableStateOf(false)
    val isBackgroundLocationPermissionGranted: State<Boolean> = _isBackgroundLocationPermissionGranted
    private val _isLocalNetworkGranted = mutableStateOf(false)
    val isLocalNetworkGranted: State<Boolean> = _isLocalNetworkGranted
    private val _isDeviceAdminEnabled = mutableStateOf(false)
    val isDeviceAdminEnabled: State<Boolean> = _isDeviceAdminEnabled
    private val _isDefaultBrowserSet = mutableStateOf(false)
    val isDefaultBrowserSet: State<Boolean> = _isDefaultBrowserSet
    private val _isCalendarPermissionGranted = mutableStateOf(false)
    val isCalendarPermissionGranted: State<Boolean> = _isCalendarPermissionGranted
    private val _isBubblePermissionGranted = mutableStateOf(false)
    val isBubblePermissionGranted: State<Boolean> = _isBubblePermissionGranted
    private val _isBluetoothPermissionGranted = mutableStateOf(false)
    val isBluetoothPermissionGranted: State<Boolean> = _isBluetoothPermissionGranted
    private val _isRootEnabled = mutableStateOf(false)
    val isRootEnabled: State<Boolean> = _isRootEnabled
    private val _isRootAvailable = mutableStateOf(false)

    /** Whether the device has an `su` binary at all, whatever the app's root setting. */
    val isRootAvailable: State<Boolean> = _isRootAvailable
    private val _isPostNotificationsEnabled = mutableStateOf(false)
    val isPostNotificationsEnabled: State<Boolean> = _isPostNotificationsEnabled
    private val _isStoragePermissionGranted = mutableStateOf(false)
    val isStoragePermissionGranted: State<Boolean> = _isStoragePermissionGranted
    /** Cleaned screenshots and their bytes, as counted by ScreenshotCleaner; re-read by [check]. */
    val screenshotsCleanedCount: MutableIntState = mutableIntStateOf(0)
    val screenshotsCleanedBytes: MutableLongState = mutableLongStateOf(0L)
    private val _isReadPhoneStateEnabled = mutableStateOf(false)
    val isReadPhoneStateEnabled: State<Boolean> = _isReadPhoneStateEnabled
    private val _isShizukuPermissionGranted = mutableStateOf(false)
    val isShizukuPermissionGranted: State<Boolean> = _isShizukuPermissionGranted
    private val _isUsageStatsPermissionGranted = mutableStateOf(false)
    val isUsageStatsPermissionGranted: State<Boolean> = _isUsageStatsPermissionGranted
    private val _isWriteSecureSettingsEnabled = mutableStateOf(false)
    val isWriteSecureSettingsEnabled: State<Boolean> = _isWriteSecureSettingsEnabled
    private val _isRootPermissionGranted = mutableStateOf(false)

    /** True only while root mode is on in the settings and `su` works. */
    val isRootPermissionGranted: State<Boolean> = _isRootPermissionGranted

    // App settings.
    private val _isEnableUnsupportedFeatures = storedFlag(KEY_ENABLE_UNSUPPORTED_FEATURES)
    val isEnableUnsupportedFeatures: State<Boolean> = _isEnableUnsupportedFeatures
    private val _isShowLegacyFeatures = storedFlag(KEY_SHOW_LEGACY_FEATURES)
    val isShowLegacyFeatures: State<Boolean> = _isShowLegacyFeatures
    private val _isUseUsageAccess = storedFlag(KEY_USE_USAGE_ACCESS)
    val isUseUsageAccess: State<Boolean> = _isUseUsageAccess

    // Feature flags.
    private val _isAppLockEnabled = storedFlag(KEY_APP_LOCK_ENABLED)
    val isAppLockEnabled: State<Boolean> = _isAppLockEnabled
    private val _isAppVolumeEnabled = storedFlag(KEY_APP_VOLUME_ENABLED)
    val isAppVolumeEnabled: State<Boolean> = _isAppVolumeEnabled
    private val _isAudioSafeVolumeDisabled = storedFlag(KEY_AUDIO_SAFE_VOLUME_DISABLED)
    val isAudioSafeVolumeDisabled: State<Boolean> = _isAudioSafeVolumeDisabled
    private val _isButtonRemapEnabled = storedFlag(KEY_BUTTON_REMAP_ENABLED)
    val isButtonRemapEnabled: State<Boolean> = _isButtonRemapEnabled
    private val _isCalendarSyncEnabled = storedFlag(KEY_CALENDAR_SYNC_ENABLED)
    val isCalendarSyncEnabled: State<Boolean> = _isCalendarSyncEnabled
    private val _isCallSyncEnabled = storedFlag(KEY_CALL_SYNC_ENABLED)
    val isCallSyncEnabled: State<Boolean> = _isCallSyncEnabled
    private val _isCallVibrationsEnabled = storedFlag(KEY_CALL_VIBRATIONS_ENABLED)
    val isCallVibrationsEnabled: State<Boolean> = _isCallVibrationsEnabled
    private val _isConsciousGateEnabled = storedFlag(KEY_CONSCIOUS_GATE_ENABLED)
    val isConsciousGateEnabled: State<Boolean> = _isConsciousGateEnabled
    private val _isDuoEnabled = storedFlag(KEY_DUO_ENABLED)
    val isDuoEnabled: State<Boolean> = _isDuoEnabled
    private val _isDynamicNightLightEnabled = storedFlag(KEY_DYNAMIC_NIGHT_LIGHT_ENABLED)
    val isDynamicNightLightEnabled: State<Boolean> = _isDynamicNightLightEnabled
    private val _isFlashlightPulseEnabled = storedFlag(KEY_FLASHLIGHT_PULSE_ENABLED)
    val isFlashlightPulseEnabled: State<Boolean> = _isFlashlightPulseEnabled
    private val _isHilightNotificationsEnabled = storedFlag(KEY_HILIGHT_NOTIFICATIONS_ENABLED)
    val isHilightNotificationsEnabled: State<Boolean> = _isHilightNotificationsEnabled
    private val _isHilightProgressEnabled = storedFlag(KEY_HILIGHT_PROGRESS_ENABLED)
    val isHilightProgressEnabled: State<Boolean> = _isHilightProgressEnabled
    private val _isIslandEnabled = storedFlag(KEY_ISLAND_ENABLED)
    val isIslandEnabled: State<Boolean> = _isIslandEnabled
    private val _isLockscreenShortcutsEnabled = storedFlag(KEY_LOCKSCREEN_SHORTCUTS_ENABLED)
    val isLockscreenShortcutsEnabled: State<Boolean> = _isLockscreenShortcutsEnabled
    private val _isMapsPowerSavingEnabled = storedFlag(KEY_MAPS_POWER_SAVING_ENABLED)
    val isMapsPowerSavingEnabled: State<Boolean> = _isMapsPowerSavingEnabled
    private val _isNotificationLightingEnabled = storedFlag(KEY_NOTIFICATION_LIGHTING_ENABLED)
    val isNotificationLightingEnabled: State<Boolean> = _isNotificationLightingEnabled
    private val _isNotificationSyncEnabled = storedFlag(KEY_NOTIFICATION_SYNC_ENABLED)
    val isNotificationSyncEnabled: State<Boolean> = _isNotificationSyncEnabled
    private val _isPixelSearchbarEnabled = storedFlag(KEY_PIXEL_SEARCHBAR_ENABLED)
    val isPixelSearchbarEnabled: State<Boolean> = _isPixelSearchbarEnabled
    private val _isPocketModeEnabled = storedFlag(KEY_POCKET_MODE_ENABLED)
    val isPocketModeEnabled: State<Boolean> = _isPocketModeEnabled
    private val _isScreenLockedSecurityEnabled = storedFlag(KEY_SCREEN_LOCKED_SECURITY_ENABLED)
    val isScreenLockedSecurityEnabled: State<Boolean> = _isScreenLockedSecurityEnabled
    private val _isShowNotificationSnoozeEnabled = storedFlag(KEY_SHOW_NOTIFICATION_SNOOZE_ENABLED)
    val isShowNotificationSnoozeEnabled: State<Boolean> = _isShowNotificationSnoozeEnabled
    private val _isSmartPixelsEnabled = storedFlag(KEY_SMART_PIXELS_ENABLED)
    val isSmartPixelsEnabled: State<Boolean> = _isSmartPixelsEnabled
    private val _isSnoozeHeadsUpEnabled = storedFlag(KEY_SNOOZE_HEADS_UP_ENABLED)
    val isSnoozeHeadsUpEnabled: State<Boolean> = _isSnoozeHeadsUpEnabled
    private val _isStatusBarIconControlEnabled = storedFlag(KEY_STATUS_BAR_ICON_CONTROL_ENABLED)
    val isStatusBarIconControlEnabled: State<Boolean> = _isStatusBarIconControlEnabled
    private val _isStatusGlanceEnabled = storedFlag(KEY_STATUS_GLANCE_ENABLED)
    val isStatusGlanceEnabled: State<Boolean> = _isStatusGlanceEnabled
    private val _isVolumeStepsEnabled = storedFlag(KEY_VOLUME_STEPS_ENABLED)
    val isVolumeStepsEnabled: State<Boolean> = _isVolumeStepsEnabled
    private val _isWirelessDisplayCertificationEnabled = mutableStateOf(false)

    /** Read back from the device's global settings by [check] and after each switch. */
    val isWirelessDisplayCertificationEnabled: State<Boolean> = _isWirelessDisplayCertificationEnabled

    private val _isShizukuAvailable = mutableStateOf(false)

    /** Whether Shizuku is running and has sent its binder, granted or not; refreshed by [check]. */
    val isShizukuAvailable: State<Boolean> = _isShizukuAvailable

    private val _isMobileDataAlwaysOnEnabled = mutableStateOf(false)
    val isMobileDataAlwaysOnEnabled: State<Boolean> = _isMobileDataAlwaysOnEnabled
    private val _isAllowOverlaysInSettingsEnabled = mutableStateOf(false)
    val isAllowOverlaysInSettingsEnabled: State<Boolean> = _isAllowOverlaysInSettingsEnabled
    private val _isTransparentNavigationBarEnabled = mutableStateOf(false)
    val isTransparentNavigationBarEnabled: State<Boolean> = _isTransparentNavigationBarEnabled
    private val _networkDownloadRateLimit = mutableStateOf(NO_DOWNLOAD_RATE_LIMIT)

    /** The download rate limit in bytes per second, or [NO_DOWNLOAD_RATE_LIMIT]. */
    val networkDownloadRateLimit: State<Int> = _networkDownloadRateLimit

    private val _isCaffeinateActive = mutableStateOf(false)
    val isCaffeinateActive: State<Boolean> = _isCaffeinateActive

    private val _lockscreenSystemShortcutsState = mutableStateOf(SystemShortcutsState.UNKNOWN)

    /** Stays UNKNOWN: nothing detects the system's own lock screen shortcuts yet. */
    val lockscreenSystemShortcutsState: State<SystemShortcutsState> = _lockscreenSystemShortcutsState

    // Search.
    val searchResults = mutableStateOf<List<SearchResult>>(emptyList())
    val isSearching = mutableStateOf(false)

    /** Takes the answer to [requestShizukuPermission] from Shizuku's dialog. */
    private val shizukuPermissionListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode == REQUEST_SHIZUKU) _isShizukuPermissionGranted.value = grantResult == PackageManager.PERMISSION_GRANTED
    }

    init {
        Shizuku.addRequestPermissionResultListener(shizukuPermissionListener)
        check(application)
    }

    override fun onCleared() {
        Shizuku.removeRequestPermissionResultListener(shizukuPermissionListener)
    }

    /**
     * Reads every permission state from the system and every flag from [settingsRepository]. The
     * root state is probed on the IO dispatcher, because `su` may wait for the user, and is set
     * when the probe ends; it is false whenever root mode is off.
     */
    fun check(context: Context) {
        _isAccessibilityEnabled.value = AppPermission.ACCESSIBILITY.isGranted(context)
        _isNotificationLightingAccessibilityEnabled.value = _isAccessibilityEnabled.value
        _isNotificationListenerEnabled.value = AppPermission.NOTIFICATION_LISTENER.isGranted(context)
        _isOverlayPermissionGranted.value = AppPermission.DRAW_OVERLAYS.isGranted(context)
        _isPostNotificationsEnabled.value = AppPermission.POST_NOTIFICATIONS.isGranted(context)
        _isStoragePermissionGranted.value = AppPermission.STORAGE.isGranted(context)
        screenshotsCleanedCount.intValue = settingsRepository.getInt(SettingsRepository.KEY_SCREENSHOTS_CLEANED_COUNT)
        screenshotsCleanedBytes.longValue = settingsRepository.getLong(SettingsRepository.KEY_SCREENSHOTS_CLEANED_BYTES)
        _isWriteSettingsEnabled.value = AppPermission.WRITE_SETTINGS.isGranted(context)
        _isSensitiveNotificationsGranted.value = AppPermission.SENSITIVE_NOTIFICATIONS.isGranted(context)
        _isNotificationPolicyAccessGranted.value = AppPermission.NOTIFICATION_POLICY.isGranted(context)
        _isLocationPermissionGranted.value = AppPermission.LOCATION.isGranted(context)
        _isBackgroundLocationPermissionGranted.value = AppPermission.BACKGROUND_LOCATION.isGranted(context)
        _isLocalNetworkGranted.value = AppPermission.LOCAL_NETWORK.isGranted(context)
        _isDeviceAdminEnabled.value = AppPermission.DEVICE_ADMIN.isGranted(context)
        _isDefaultBrowserSet.value = AppPermission.DEFAULT_BROWSER.isGranted(context)
        _isCalendarPermissionGranted.value = AppPermission.READ_CALENDAR.isGranted(context)
        _isBubblePermissionGranted.value = AppPermission.NOTIFICATION_BUBBLES.isGranted(context)
        _isBluetoothPermissionGranted.value = AppPermission.BLUETOOTH.isGranted(context)
        _isRootEnabled.value = ShellUtils.isRootEnabled(context)
        _isRootAvailable.value = RootUtils.isRootAvailable()
        _isReadPhoneStateEnabled.value = AppPermission.READ_PHONE_STATE.isGranted(context)
        _isShizukuPermissionGranted.value = AppPermission.SHIZUKU.isGranted(context)
        _isShizukuAvailable.value = ShizukuUtils.isShizukuAvailable()
        _isUsageStatsPermissionGranted.value = AppPermission.USAGE_STATS.isGranted(context)
        _isWriteSecureSettingsEnabled.value = AppPermission.WRITE_SECURE_SETTINGS.isGranted(context)
        for ((key, state) in storedFlags) {
            state.value = settingsRepository.getBoolean(key)
        }
        val appContext = context.applicationContext
        viewModelScope.launch {
            _isRootPermissionGranted.value = withContext(Dispatchers.IO) {
                AppPermission.ROOT.isGranted(appContext)
            }
            readShellSettings(appContext)
        }
    }

    /**
     * Cancels the search still running, if any, and starts [searchQueryChanged] for [query]. A
     * blank query clears the results at once.
     */
    fun onSearchQueryChanged(query: String, context: Context) {
        searchJob?.cancel()
        if (query.isBlank()) {
            searchResults.value = emptyList()
            isSearching.value = false
            return
        }
        isSearching.value = true
        val appContext = context.applicationContext
        searchJob = viewModelScope.launch(Dispatchers.Default) {
            searchQueryChanged(appContext, query)
        }
    }

    fun setAppLockEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isAppLockEnabled, KEY_APP_LOCK_ENABLED, enabled)
    }

    fun setAppVolumeEnabled(enabled: Boolean) {
        setStoredFlag(_isAppVolumeEnabled, KEY_APP_VOLUME_ENABLED, enabled)
        com.qualario.essentials.utils.media.AppVolumeController.refresh()
    }

    fun setAudioSafeVolumeDisabled(context: Context, enabled: Boolean) {
        setStoredFlag(_isAudioSafeVolumeDisabled, KEY_AUDIO_SAFE_VOLUME_DISABLED, enabled)
        // The audio service's safe-volume state: 1 is disabled (no warning), 3 active (warns)
        applyThroughShell(context) { ShellUtils.runCommand(it, "settings put global audio_safe_volume_state ${if (enabled) 1 else 3}") }
    }

    fun setButtonRemapEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isButtonRemapEnabled, KEY_BUTTON_REMAP_ENABLED, enabled)
    }

    fun setCalendarSyncEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isCalendarSyncEnabled, KEY_CALENDAR_SYNC_ENABLED, enabled)
    }

    fun setCallSyncEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isCallSyncEnabled, KEY_CALL_SYNC_ENABLED, enabled)
    }

    fun setCallVibrationsEnabled(enabled: Boolean) {
        setStoredFlag(_isCallVibrationsEnabled, KEY_CALL_VIBRATIONS_ENABLED, enabled)
    }

    fun setConsciousGateEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isConsciousGateEnabled, KEY_CONSCIOUS_GATE_ENABLED, enabled)
    }

    fun setDuoEnabled(enabled: Boolean) {
        setStoredFlag(_isDuoEnabled, KEY_DUO_ENABLED, enabled)
    }

    fun setDynamicNightLightEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isDynamicNightLightEnabled, KEY_DYNAMIC_NIGHT_LIGHT_ENABLED, enabled)
    }

    fun setFlashlightPulseEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isFlashlightPulseEnabled, KEY_FLASHLIGHT_PULSE_ENABLED, enabled)
    }

    fun setHilightNotificationsEnabled(enabled: Boolean) {
        setStoredFlag(_isHilightNotificationsEnabled, KEY_HILIGHT_NOTIFICATIONS_ENABLED, enabled)
    }

    fun setHilightProgressEnabled(enabled: Boolean) {
        setStoredFlag(_isHilightProgressEnabled, KEY_HILIGHT_PROGRESS_ENABLED, enabled)
    }

    fun setIslandEnabled(enabled: Boolean) {
        setStoredFlag(_isIslandEnabled, KEY_ISLAND_ENABLED, enabled)
        IslandService.sync(getApplication(), enabled)
    }

    fun setLockscreenShortcutsEnabled(enabled: Boolean) {
        setStoredFlag(_isLockscreenShortcutsEnabled, KEY_LOCKSCREEN_SHORTCUTS_ENABLED, enabled)
    }

    fun setMapsPowerSavingEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isMapsPowerSavingEnabled, KEY_MAPS_POWER_SAVING_ENABLED, enabled)
    }

    fun setNotificationLightingEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isNotificationLightingEnabled, KEY_NOTIFICATION_LIGHTING_ENABLED, enabled)
    }

    fun setNotificationSyncEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isNotificationSyncEnabled, KEY_NOTIFICATION_SYNC_ENABLED, enabled)
        if (!enabled) NotificationSyncManager.clear(context)
    }

    fun setPixelSearchbarEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isPixelSearchbarEnabled, KEY_PIXEL_SEARCHBAR_ENABLED, enabled)
    }

    fun setPocketModeEnabled(enabled: Boolean) {
        setStoredFlag(_isPocketModeEnabled, KEY_POCKET_MODE_ENABLED, enabled)
    }

    fun setScreenLockedSecurityEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isScreenLockedSecurityEnabled, KEY_SCREEN_LOCKED_SECURITY_ENABLED, enabled)
    }

    fun setShowNotificationSnoozeEnabled(context: Context, enabled: Boolean) {
        setStoredFlag(_isShowNotificationSnoozeEnabled, KEY_SHOW_NOTIFICATION_SNOOZE_ENABLED, enabled)
        applyThroughShell(context) { ShellUtils.runCommand(it, "settings put secure show_notification_snooze ${if (enabled) 1 else 0}") }
    }

    fun setSmartPixelsEnabled(context: Context, enabled: Boolean) {
        setStoredFlag(_isSmartPixelsEnabled, KEY_SMART_PIXELS_ENABLED, enabled)
    }

    fun setSnoozeHeadsUpEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isSnoozeHeadsUpEnabled, KEY_SNOOZE_HEADS_UP_ENABLED, enabled)
    }

    fun setStatusBarIconControlEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isStatusBarIconControlEnabled, KEY_STATUS_BAR_ICON_CONTROL_ENABLED, enabled)
    }

    fun setStatusGlanceEnabled(enabled: Boolean) {
        setStoredFlag(_isStatusGlanceEnabled, KEY_STATUS_GLANCE_ENABLED, enabled)
    }

    fun setVolumeStepsEnabled(enabled: Boolean) {
        setStoredFlag(_isVolumeStepsEnabled, KEY_VOLUME_STEPS_ENABLED, enabled)
    }

    fun setWirelessDisplayCertificationEnabled(enabled: Boolean, context: Context) = applyThroughShell(context) {
        applyWirelessDisplayCertification(it, WIFI_DISPLAY_CERTIFICATION_ON, if (enabled) 1 else 0)
    }

    /** Marks caffeinate as on and starts the service that keeps the screen awake. */
    fun startCaffeinate(context: Context) {
        _isCaffeinateActive.value = true
        CaffeinateController.start(context)
    }

    fun stopCaffeinate(context: Context) {
        _isCaffeinateActive.value = false
        CaffeinateController.stop(context)
    }

    // ---- app freezing: the picked apps and the bulk freeze actions ----

    /** The picked apps that are installed, in the saved order; filled by [refreshFreezePickedApps]. */
    val freezePickedApps: MutableState<List<NotificationApp>> = mutableStateOf(emptyList())
    private var freezeRefreshJob: Job? = null

    /** Whether the freezing screen blurs the bands under the system bars; off unless stored. */
    val isBlurEnabled: State<Boolean> = storedFlag("blur_enabled")

    fun loadFreezeSelectedApps(context: Context): List<AppSelection> = FreezeManager.getSelectedApps(context)

    /**
     * Reloads [freezePickedApps] from the saved list and the installed apps, off the main thread.
     * A refresh already running is left to finish unless [force] is true, which restarts it.
     */
    fun refreshFreezePickedApps(context: Context, force: Boolean = false) {
        if (!force && freezeRefreshJob?.isActive == true) return
        freezeRefreshJob?.cancel()
        val appContext = context.applicationContext
        freezeRefreshJob = viewModelScope.launch {
            freezePickedApps.value = withContext(Dispatchers.IO) {
                val installed = AppUtil.getInstalledApps(appContext, true).associateBy { it.packageName }
                loadFreezeSelectedApps(appContext).mapNotNull { installed[it.packageName] }
            }
        }
    }

    /** Freezes the automatic list, then refreshes the picked apps. */
    fun freezeAllAuto(context: Context) {
        viewModelScope.launch(Dispatchers.IO) { freezeAutomaticApps(context.applicationContext) }
    }

    /** Freezes every picked app, then refreshes the picked apps. */
    fun freezeAllManual(context: Context) {
        viewModelScope.launch(Dispatchers.IO) { freezeAllApps(context.applicationContext) }
    }

    fun unfreezeAllAuto(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            FreezeManager.unfreezeAll(context.applicationContext)
            refreshFreezePickedApps(context, force = true)
        }
    }

    fun unfreezeAllManual(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            FreezeManager.unfreezeAllManual(context.applicationContext)
            refreshFreezePickedApps(context, force = true)
        }
    }

    // ---- screenshot clean-up: its settings and what it has cleaned ----

    private val _isScreenshotShareCleanupEnabled = storedFlag(SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED)
    val isScreenshotShareCleanupEnabled: State<Boolean> = _isScreenshotShareCleanupEnabled
    private val _isScreenshotAutoCleanEnabled = storedFlag(SettingsRepository.KEY_SCREENSHOT_AUTO_CLEAN_ENABLED)
    val isScreenshotAutoCleanEnabled: State<Boolean> = _isScreenshotAutoCleanEnabled
    val screenshotShareCleanupDelayMinutes: MutableIntState =
        mutableIntStateOf(settingsRepository.screenshotShareCleanupDelayMinutes.toInt())
    val screenshotAutoCleanDays: MutableIntState = mutableIntStateOf(settingsRepository.getScreenshotAutoCleanDays())

    fun setScreenshotShareCleanupEnabled(enabled: Boolean) =
        setStoredFlag(_isScreenshotShareCleanupEnabled, SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED, enabled)

    fun setScreenshotShareCleanupDelayMinutes(minutes: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_DELAY, minutes)
        screenshotShareCleanupDelayMinutes.intValue = minutes
    }

    /** Switching auto clean off also drops the deletions it has scheduled. */
    fun setScreenshotAutoCleanEnabled(enabled: Boolean) {
        setStoredFlag(_isScreenshotAutoCleanEnabled, SettingsRepository.KEY_SCREENSHOT_AUTO_CLEAN_ENABLED, enabled)
        if (!enabled) ScreenshotCleaner.cancelAll(getApplication(), ScreenshotCleaner.TAG_AUTO_CLEAN)
    }

    fun setScreenshotAutoCleanDays(days: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_SCREENSHOT_AUTO_CLEAN_DAYS, days)
        screenshotAutoCleanDays.intValue = days
    }

    // ---- favourites: pinned features, in the user's order ----

    val pinnedFeatureIds: MutableState<List<String>> = mutableStateOf(
        settingsRepository.getString(KEY_PINNED_FEATURES).orEmpty().split(',').filter { it.isNotEmpty() }
    )

    /** Pins the feature [featureId] at the end of the favourites, or unpins it when pinned. */
    fun togglePinFeature(featureId: String) {
        val pinned = pinnedFeatureIds.value
        savePinnedFeatures(if (featureId in pinned) pinned - featureId else pinned + featureId)
    }

    /** Moves the favourite at [from] to [to]; indices outside the list change nothing. */
    fun movePinnedFeature(from: Int, to: Int) {
        val pinned = pinnedFeatureIds.value.toMutableList()
        if (from !in pinned.indices || to !in pinned.indices) return
        pinned.add(to, pinned.removeAt(from))
        savePinnedFeatures(pinned)
    }

    private fun savePinnedFeatures(ids: List<String>) {
        settingsRepository.putString(KEY_PINNED_FEATURES, ids.joinToString(","))
        pinnedFeatureIds.value = ids
        // favourites widget: show the new pins
        viewModelScope.launch { FavoritesWidget().updateAll(getApplication()) }
    }

    // ---- keyboard: the user dictionary the keyboard learns ----

    /** The learnt words with how often each was typed, as [loadUserDictionaryWords] last read them. */
    val userDictionaryWords: MutableState<Map<String, Long>> = mutableStateOf(emptyMap())

    /** Reads the user dictionary off the main thread into [userDictionaryWords]. */
    fun loadUserDictionaryWords(context: Context) {
        viewModelScope.launch(Dispatchers.IO) { readUserDictionary(context) }
    }

    // ---- permission requests the permission cards start ----

    /** Asks a running Shizuku for its permission; its answer arrives on the next [check]. */
    fun requestShizukuPermission() {
        if (runCatching { Shizuku.pingBinder() }.getOrDefault(false)) Shizuku.requestPermission(REQUEST_SHIZUKU)
    }

    fun requestNotificationListenerPermission(context: Context) =
        startSettings(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

    fun requestLocationPermission(activity: ComponentActivity) = PermissionUtils.requestPermissionsSafely(
        activity,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        REQUEST_LOCATION
    )

    /** Background location can only be asked for once foreground location is granted. */
    fun requestBackgroundLocationPermission(activity: ComponentActivity) = PermissionUtils.requestPermissionsSafely(
        activity, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_BACKGROUND_LOCATION
    )

    fun requestDeviceAdmin(context: Context) = startSettings(
        context,
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(context, EssentialsDeviceAdminReceiver::class.java))
    )

    private fun startSettings(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // ---- start: theme, notifications, the app's own update check, GitHub token ----

    val isPitchBlackThemeEnabled: MutableState<Boolean> =
        mutableStateOf(settingsRepository.getBoolean(KEY_PITCH_BLACK_THEME))

    fun setPitchBlackThemeEnabled(enabled: Boolean) {
        settingsRepository.putBoolean(KEY_PITCH_BLACK_THEME, enabled)
        isPitchBlackThemeEnabled.value = enabled
    }

    /** Asks for POST_NOTIFICATIONS where the system has that runtime permission (API 33+). */
    fun requestNotificationPermission(activity: ComponentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_POST_NOTIFICATIONS)
        }
    }

    val updateRepository = UpdateRepository()
    val updateInfo: MutableState<UpdateInfo?> = mutableStateOf(cachedUpdateInfo)
    val isUpdateAvailable: MutableState<Boolean> = mutableStateOf(cachedIsUpdateAvailable)
    val isCheckingUpdate: MutableState<Boolean> = mutableStateOf(false)
    val isPreReleaseCheckEnabled: MutableState<Boolean> =
        mutableStateOf(settingsRepository.getBoolean(KEY_PRE_RELEASE_CHECK))
    val isUpdateNotificationEnabled: MutableState<Boolean> =
        mutableStateOf(settingsRepository.getBoolean(KEY_UPDATE_NOTIFICATION, true))
    var lastUpdateCheckTime: Long = settingsRepository.getLong(KEY_LAST_UPDATE_CHECK, 0L)

    /**
     * Runs the update check in the background; [isManual] marks a check the user asked for, which
     * shows the checking indicator.
     */
    fun checkForUpdates(context: Context, isManual: Boolean) {
        if (isManual) isCheckingUpdate.value = true
        viewModelScope.launch { checkForUpdates(context.applicationContext, this@MainViewModel) }
    }

    val gitHubToken: MutableState<String?> = mutableStateOf(settingsRepository.getGitHubToken())

    // ---- privileged shell: Shizuku state, settings written through the shell, standby buckets ----

    fun setMobileDataAlwaysOnEnabled(enabled: Boolean, context: Context) = applyThroughShell(context) {
        applyMobileDataAlwaysOn(it, MOBILE_DATA_ALWAYS_ON, if (enabled) 1 else 0)
    }

    fun setAllowOverlaysInSettingsEnabled(enabled: Boolean, context: Context) = applyThroughShell(context) {
        applyAllowOverlaysInSettings(it, SECURE_OVERLAY_SETTINGS, if (enabled) 1 else 0)
    }

    fun setTransparentNavigationBarEnabled(enabled: Boolean, context: Context) = applyThroughShell(context) {
        applyTransparentNavigationBar(it, if (enabled) "enable" else "disable", TRANSPARENT_NAVIGATION_BAR_OVERLAY)
    }

    fun setNetworkDownloadRateLimit(limit: Int, context: Context) = applyThroughShell(context) {
        applyNetworkDownloadRateLimit(it, INGRESS_RATE_LIMIT_BYTES_PER_SECOND, limit)
    }

    /**
     * Runs [apply] (a shell write) off the main thread, then reads the shell-backed settings back,
     * so a switch shows what the device holds: it stays off when the shell refused the write.
     */
    private fun applyThroughShell(context: Context, apply: suspend (Context) -> Unit) {
        val appContext = context.applicationContext
        viewModelScope.launch {
            withContext(Dispatchers.IO) { apply(appContext) }
            readShellSettings(appContext)
        }
    }

    /** Reads each shell-backed setting from the device on the IO dispatcher and publishes it. */
    private suspend fun readShellSettings(context: Context) {
        val read = withContext(Dispatchers.IO) {
            val overlays = if (ShellUtils.hasPermission(context)) {
                ShellUtils.runCommandWithOutput(context, "cmd overlay list --user current").orEmpty()
            } else {
                ""
            }
            listOf(
                readSetting(context, "global", WIFI_DISPLAY_CERTIFICATION_ON),
                readSetting(context, "global", MOBILE_DATA_ALWAYS_ON),
                readSetting(context, "secure", SECURE_OVERLAY_SETTINGS),
                readSetting(context, "global", INGRESS_RATE_LIMIT_BYTES_PER_SECOND),
                if (overlays.lineSequence().any { it.trim() == "[x] $TRANSPARENT_NAVIGATION_BAR_OVERLAY" }) "1" else "0"
            )
        }
        _isWirelessDisplayCertificationEnabled.value = read[0] == "1"
        _isMobileDataAlwaysOnEnabled.value = read[1] == "1"
        _isAllowOverlaysInSettingsEnabled.value = read[2] == "1"
        _networkDownloadRateLimit.value = read[3]?.toLongOrNull()?.toInt() ?: NO_DOWNLOAD_RATE_LIMIT
        _isTransparentNavigationBarEnabled.value = read[4] == "1"
    }

    /**
     * A setting as the device holds it, or null when unset: through the shell (`settings get`)
     * when it can be used, else read directly, which Android 12+ refuses for hidden keys.
     */
    private fun readSetting(context: Context, table: String, key: String): String? {
        val viaShell = if (ShellUtils.hasPermission(context)) {
            ShellUtils.runCommandWithOutput(context, "settings get $table $key")?.trim()
        } else {
            null
        }
        val value = viaShell ?: runCatching {
            if (table == "secure") {
                Settings.Secure.getString(context.contentResolver, key)
            } else {
                Settings.Global.getString(context.contentResolver, key)
            }
        }.getOrNull()
        return value?.takeIf { it != "null" }
    }

    val standbyAppsList: MutableState<List<AppStandbyInfo>> = mutableStateOf(emptyList())
    val isStandbyAppsLoading: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Lists the installed apps that are not part of the system, each with the standby bucket the
     * device keeps it in now (`am get-standby-bucket` through the shell), sorted by label.
     */
    fun loadStandbyApps(context: Context) {
        val appContext = context.applicationContext
        isStandbyAppsLoading.value = true
        viewModelScope.launch {
            val apps = withContext(Dispatchers.IO) {
                val pm = appContext.packageManager
                val shellReady = ShellUtils.hasPermission(appContext)
                pm.getInstalledApplications(0)
                    .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
                    .map { info ->
                        val bucket = if (shellReady) {
                            ShellUtils.runCommandWithOutput(appContext, "am get-standby-bucket ${info.packageName}")
                                ?.trim()?.toIntOrNull()
                        } else {
                            null
                        }
                        AppStandbyInfo(info.packageName, pm.getApplicationLabel(info).toString(), bucket)
                    }
                    .sortedWith(StandbyAppLabelComparator())
            }
            setStandbyApps(apps)
        }
    }

    // ---- feature help: help media from the app's server, shake for help ----

    private val onlineHelpMediaEnabled = mutableStateOf(settingsRepository.getBoolean(KEY_ONLINE_HELP_MEDIA, true))

    /** Whether feature pages fetch and show their help image or video; on unless turned off. */
    fun isOnlineHelpMediaEnabled(): State<Boolean> = onlineHelpMediaEnabled

    /** Whether shaking the phone on a feature page opens its help; on unless turned off. */
    val isShakeForHelpEnabled: State<Boolean> = mutableStateOf(settingsRepository.getBoolean(KEY_SHAKE_FOR_HELP, true))

    // ---- app updates screen ----

    /** The GitHub token for workflow builds, as WorkflowTokenCollector last received it. */
    val gitHubWorkflowToken: MutableState<String?> = mutableStateOf(null)

    /** Whether scrolling lists blur their content with the motion (scrollMotionBlur). */
    val isMotionBlurEnabled: State<Boolean> = storedFlag("motion_blur_enabled")

    /** Reads the stored settings and flags again, for a screen opened after changes made elsewhere. */
    fun initSettings(context: Context) {
        isPitchBlackThemeEnabled.value = settingsRepository.getBoolean(KEY_PITCH_BLACK_THEME)
        isPreReleaseCheckEnabled.value = settingsRepository.getBoolean(KEY_PRE_RELEASE_CHECK)
        isUpdateNotificationEnabled.value = settingsRepository.getBoolean(KEY_UPDATE_NOTIFICATION, true)
        storedFlags.forEach { (key, state) -> state.value = settingsRepository.getBoolean(key) }
    }

    /** Whether the device is on Wi-Fi now, kept current once [startMonitorWiFi] has run. */
    val isWifiConnected: MutableState<Boolean> = mutableStateOf(false)
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    /** Follows the device's Wi-Fi connection into [isWifiConnected]; a second call changes nothing. */
    fun startMonitorWiFi(context: Context) {
        if (wifiCallback != null) return
        val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isWifiConnected.value = true
            }

            override fun onLost(network: Network) {
                isWifiConnected.value = false
            }
        }
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback
        )
        wifiCallback = callback
        addCloseable { connectivity.unregisterNetworkCallback(callback) }
    }

    // ---- device features: caffeinate state, calendars, notification channels, lighting preview ----

    init {
        // Caffeinate ends in its service (timeout, screen off, the notification's Stop).
        viewModelScope.launch { CaffeinateController.isActive.collect { _isCaffeinateActive.value = it } }
    }

    /** One calendar of the device's calendar provider. */
    data class CalendarAccount(val id: Long, val name: String, val accountName: String, val color: Int)

    /** The calendars the calendar sync and the status glance offer, filled by [loadCalendars]. */
    val availableCalendars: SnapshotStateList<CalendarAccount> = mutableStateListOf()
    val statusGlanceAvailableCalendars: SnapshotStateList<CalendarAccount> = mutableStateListOf()

    /** The ids (as strings) of the calendars chosen for each; empty means all. */
    val selectedCalendarIds: MutableState<Set<String>> = mutableStateOf(emptySet())
    val statusGlanceSelectedCalendarIds: MutableState<Set<String>> = mutableStateOf(emptySet())

    /** Reads the device's calendars (with READ_CALENDAR) and the saved choices of both lists. */
    fun loadCalendars(context: Context) {
        val appContext = context.applicationContext
        viewModelScope.launch {
            val calendars = withContext(Dispatchers.IO) { queryCalendars(appContext) }
            val prefs = settingsRepository.prefs
            replaceAvailableCalendars(calendars)
            restoreSelectedCalendars(prefs.getStringSet(KEY_CALENDAR_SYNC_SELECTED, null).orEmpty())
            replaceStatusGlanceAvailableCalendars(calendars)
            restoreStatusGlanceSelectedCalendars(prefs.getStringSet(KEY_STATUS_GLANCE_SELECTED_CALENDARS, null).orEmpty())
        }
    }

    fun setCalendarSelected(id: Long, selected: Boolean) =
        toggleCalendar(selectedCalendarIds, KEY_CALENDAR_SYNC_SELECTED, id, selected)

    fun setStatusGlanceCalendarSelected(id: Long, selected: Boolean) =
        toggleCalendar(statusGlanceSelectedCalendarIds, KEY_STATUS_GLANCE_SELECTED_CALENDARS, id, selected)

    private fun toggleCalendar(state: MutableState<Set<String>>, key: String, id: Long, selected: Boolean) {
        state.value = if (selected) state.value + id.toString() else state.value - id.toString()
        settingsRepository.prefs.edit().putStringSet(key, state.value).apply()
    }

    private fun queryCalendars(context: Context): List<CalendarAccount> {
        if (!AppPermission.READ_CALENDAR.isGranted(context)) return emptyList()
        val projection = arrayOf(
            CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_COLOR
        )
        return runCatching {
            context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        add(CalendarAccount(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getInt(3)))
                    }
                }
            }
        }.getOrNull().orEmpty()
    }

    /** The system and Maps notification channels seen so far, sorted by name; see [loadNotificationChannels]. */
    val snoozeChannels: MutableState<List<SnoozeChannel>> = mutableStateOf(emptyList())
    val mapsChannels: MutableState<List<MapsChannel>> = mutableStateOf(emptyList())

    fun loadNotificationChannels() {
        snoozeChannels.value = settingsRepository.getSnoozeChannels().sortedWith(SnoozeChannelNameComparator())
        mapsChannels.value = settingsRepository.getMapsChannels().sortedWith(MapsChannelNameComparator())
    }

    fun setSnoozeChannelEnabled(id: String, enabled: Boolean) {
        settingsRepository.saveSnoozeChannels(settingsRepository.getSnoozeChannels().map {
            if (it.id == id) it.copy(isEnabled = enabled) else it
        })
        loadNotificationChannels()
    }

    fun setMapsChannelEnabled(id: String, enabled: Boolean) {
        settingsRepository.saveMapsChannels(settingsRepository.getMapsChannels().map {
            if (it.id == id) it.copy(isEnabled = enabled) else it
        })
        loadNotificationChannels()
    }

    /** Lights the screen edge once with the saved lighting settings, as a preview. */
    fun showPreviewOverlay(context: Context) = NotificationLightingController.show(context)

    fun removePreviewOverlay(context: Context) = NotificationLightingController.remove()
    // ---- accessibility service features: conscious gate, Shut-Up!, back gesture per app ----

    private val _consciousGateDelaySeconds =
        mutableIntStateOf(settingsRepository.getInt(SettingsRepository.KEY_CONSCIOUS_GATE_DELAY, 5))
    val consciousGateDelaySeconds: IntState = _consciousGateDelaySeconds
    private val _consciousGateReappearMinutes =
        mutableIntStateOf(settingsRepository.getInt(SettingsRepository.KEY_CONSCIOUS_GATE_REAPPEAR, 5))

    /** Minutes after which the gate shows again over an app it let through; 0 never. */
    val consciousGateReappearMinutes: IntState = _consciousGateReappearMinutes
    private val _isConsciousGateFeelEverySecondEnabled = storedFlag(SettingsRepository.KEY_CONSCIOUS_GATE_FEEL_EVERY_SECOND)
    val isConsciousGateFeelEverySecondEnabled: State<Boolean> = _isConsciousGateFeelEverySecondEnabled
    private val _consciousGateTitle =
        mutableStateOf(settingsRepository.getString(SettingsRepository.KEY_CONSCIOUS_GATE_TITLE).orEmpty())
    val consciousGateTitle: State<String> = _consciousGateTitle
    private val _consciousGateMessage =
        mutableStateOf(settingsRepository.getString(SettingsRepository.KEY_CONSCIOUS_GATE_MESSAGE).orEmpty())
    val consciousGateMessage: State<String> = _consciousGateMessage

    fun setConsciousGateDelaySeconds(seconds: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_CONSCIOUS_GATE_DELAY, seconds)
        _consciousGateDelaySeconds.intValue = seconds
    }

    fun setConsciousGateReappearMinutes(minutes: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_CONSCIOUS_GATE_REAPPEAR, minutes)
        _consciousGateReappearMinutes.intValue = minutes
    }

    fun setConsciousGateFeelEverySecondEnabled(enabled: Boolean) = setStoredFlag(
        _isConsciousGateFeelEverySecondEnabled, SettingsRepository.KEY_CONSCIOUS_GATE_FEEL_EVERY_SECOND, enabled
    )

    fun setConsciousGateTitle(title: String) {
        settingsRepository.putString(SettingsRepository.KEY_CONSCIOUS_GATE_TITLE, title)
        _consciousGateTitle.value = title
    }

    fun setConsciousGateMessage(message: String) {
        settingsRepository.putString(SettingsRepository.KEY_CONSCIOUS_GATE_MESSAGE, message)
        _consciousGateMessage.value = message
    }

    fun loadConsciousGateSelectedApps(context: Context): List<AppSelection> =
        settingsRepository.getConsciousGateSelectedApps()

    fun saveConsciousGateSelectedApps(context: Context, apps: List<AppSelection>) =
        settingsRepository.saveConsciousGateSelectedApps(apps)

    fun updateConsciousGateAppEnabled(context: Context, packageName: String, enabled: Boolean) {
        val apps = settingsRepository.getConsciousGateSelectedApps().filter { it.packageName != packageName }
        settingsRepository.saveConsciousGateSelectedApps(apps + AppSelection(packageName, enabled))
    }

    private val _shutUpConfigs = mutableStateOf(settingsRepository.getShutUpConfigs())
    val shutUpConfigs: State<List<ShutUpAppConfig>> = _shutUpConfigs
    private val _shutUpRestoreDelay = mutableIntStateOf(settingsRepository.getShutUpRestoreDelay())

    /** Seconds between leaving a configured app and its settings coming back. */
    val shutUpRestoreDelay: IntState = _shutUpRestoreDelay
    private val _shutUpRestoreMode = mutableStateOf(settingsRepository.getShutUpRestoreMode())
    val shutUpRestoreMode: State<RestoreMode> = _shutUpRestoreMode
    private val _shutUpKeyboard = mutableStateOf(settingsRepository.getShutUpKeyboard())

    /** The input method id switched to while a configured app is in front; empty for none. */
    val shutUpKeyboard: State<String> = _shutUpKeyboard

    fun setShutUpRestoreDelay(seconds: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_SHUT_UP_RESTORE_DELAY, seconds)
        _shutUpRestoreDelay.intValue = seconds
    }

    fun setShutUpRestoreMode(mode: RestoreMode) {
        settingsRepository.putString(SettingsRepository.KEY_SHUT_UP_RESTORE_MODE, mode.name)
        _shutUpRestoreMode.value = mode
    }

    fun setShutUpKeyboard(inputMethodId: String) {
        settingsRepository.putString(SettingsRepository.KEY_SHUT_UP_KEYBOARD, inputMethodId)
        _shutUpKeyboard.value = inputMethodId
    }

    /**
     * Keeps a config for each app switched on in [apps]: an app already configured keeps its
     * config, a new one gets the default config; apps switched off lose theirs.
     */
    fun saveShutUpSelectedApps(context: Context, apps: List<AppSelection>) {
        val current = _shutUpConfigs.value.associateBy { it.packageName }
        saveShutUpConfigs(apps.filter { it.isEnabled }.map { current[it.packageName] ?: ShutUpAppConfig(it.packageName) })
    }

    /** Replaces the config of the same app, or adds [config] when the app has none. */
    fun updateShutUpConfig(config: ShutUpAppConfig) {
        val configs = _shutUpConfigs.value
        saveShutUpConfigs(
            if (configs.any { it.packageName == config.packageName }) {
                configs.map { if (it.packageName == config.packageName) config else it }
            } else {
                configs + config
            }
        )
    }

    fun removeShutUpConfig(packageName: String) =
        saveShutUpConfigs(_shutUpConfigs.value.filter { it.packageName != packageName })

    private fun saveShutUpConfigs(configs: List<ShutUpAppConfig>) {
        settingsRepository.saveShutUpConfigs(configs)
        _shutUpConfigs.value = configs
    }

    /**
     * Asks the launcher to pin a shortcut that opens the app of [config] through
     * ShutUpShortcutActivity, which unfreezes it and applies its Shut-Up! settings first.
     */
    fun createShutUpShortcut(context: Context, config: ShutUpAppConfig) {
        val label = AppUtil.getAppLabel(context, config.packageName)
        val icon = runCatching {
            IconCompat.createWithBitmap(AppUtil.drawableToBitmap(context.packageManager.getApplicationIcon(config.packageName)))
        }.getOrElse { IconCompat.createWithResource(context, R.drawable.rounded_visibility_off_24) }
        val shortcut = ShortcutInfoCompat.Builder(context, "shut_up_${config.packageName}")
            .setShortLabel(label)
            .setIcon(icon)
            .setIntent(
                Intent(context, ShutUpShortcutActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra(ShutUpShortcutActivity.EXTRA_PACKAGE_NAME, config.packageName)
            )
            .build()
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }

    private val _backGestureLeftScale = mutableFloatStateOf(1f)

    /** The left edge's normal back gesture width (0 off, 1 the system's); the screen's slider writes it. */
    val backGestureLeftScale: MutableFloatState = _backGestureLeftScale
    private val _backGestureRightScale = mutableFloatStateOf(1f)
    val backGestureRightScale: MutableFloatState = _backGestureRightScale
    private val _backGestureAppConfigs = mutableStateOf(settingsRepository.getBackGestureAppConfigs())
    val backGestureAppConfigs: State<List<BackGestureAppConfig>> = _backGestureAppConfigs

    /** Reads the normal edge widths from the system (or the saved ones while an app overrides them) and the permissions. */
    fun refreshBackGestureState() {
        _backGestureLeftScale.floatValue = settingsRepository.backGesture.defaultScale(true)
        _backGestureRightScale.floatValue = settingsRepository.backGesture.defaultScale(false)
        check(getApplication())
    }

    /** Writes the slider's width of one edge as its normal width, through the privileged shell. */
    fun applyBackGestureScale(left: Boolean) {
        val scale = if (left) _backGestureLeftScale.floatValue else _backGestureRightScale.floatValue
        viewModelScope.launch(Dispatchers.IO) { settingsRepository.backGesture.setDefaultScale(left, scale) }
    }

    fun updateBackGestureAppConfig(config: BackGestureAppConfig, context: Context) {
        val configs = _backGestureAppConfigs.value
        saveBackGestureAppConfigs(
            if (configs.any { it.packageName == config.packageName }) {
                configs.map { if (it.packageName == config.packageName) config else it }
            } else {
                configs + config
            }
        )
    }

    /** Drops the app's widths, and gives the normal ones back if that app holds them now. */
    fun removeBackGestureAppConfig(packageName: String, context: Context) {
        saveBackGestureAppConfigs(_backGestureAppConfigs.value.filter { it.packageName != packageName })
        viewModelScope.launch(Dispatchers.IO) { settingsRepository.backGesture.onAppRemoved(packageName) }
    }

    private fun saveBackGestureAppConfigs(configs: List<BackGestureAppConfig>) {
        settingsRepository.saveBackGestureAppConfigs(configs)
        _backGestureAppConfigs.value = configs
    }

    // ---- wallpapers: the always-on-display wallpaper ----

    /** The wallpaper the always-on-display shows: the custom image when one is set, else the system's. */
    val currentWallpaperBitmap: MutableState<Bitmap?> = mutableStateOf(null)
    val hasAodWallpaperCustomImage: MutableState<Boolean> =
        mutableStateOf(settingsRepository.getBoolean(SettingsRepository.KEY_AOD_WALLPAPER_CUSTOM_IMAGE))

    /**
     * Reads the custom always-on-display image when one is set, else the system's home-screen
     * wallpaper, into [currentWallpaperBitmap]; off the main thread. It is emptied when neither
     * can be read (a wallpaper the app may not see), so a removed image doesn't stay on show.
     */
    suspend fun loadCurrentWallpaperBitmap(context: Context) {
        val bitmap = withContext(Dispatchers.IO) {
            val custom = File(context.filesDir, "custom_aod_wallpaper.png")
            if (hasAodWallpaperCustomImage.value && custom.exists()) {
                BitmapFactory.decodeFile(custom.path)
            } else {
                runCatching {
                    val manager = WallpaperManager.getInstance(context)
                    runCatching {
                        manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.use { BitmapFactory.decodeFileDescriptor(it.fileDescriptor) }
                    }.getOrNull() ?: manager.drawable?.let(AppUtil::drawableToBitmap)
                }.getOrNull()
            }
        }
        withContext(Dispatchers.Main) {
            if (bitmap != null) setCurrentWallpaperBitmap(bitmap) else currentWallpaperBitmap.value = null
        }
    }

    /** A State holding the stored flag [key], registered so that [check] re-reads it. */
    // DIY action picker: the flashlight action's options.
    private val _isFlashlightFadeEnabled = storedFlag(KEY_FLASHLIGHT_FADE_ENABLED)
    val isFlashlightFadeEnabled: State<Boolean> = _isFlashlightFadeEnabled
    private val _isFlashlightAlwaysTurnOffEnabled = storedFlag(KEY_FLASHLIGHT_ALWAYS_TURN_OFF_ENABLED)
    val isFlashlightAlwaysTurnOffEnabled: State<Boolean> = _isFlashlightAlwaysTurnOffEnabled

    fun setFlashlightFadeEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isFlashlightFadeEnabled, KEY_FLASHLIGHT_FADE_ENABLED, enabled)
    }

    fun setFlashlightAlwaysTurnOffEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isFlashlightAlwaysTurnOffEnabled, KEY_FLASHLIGHT_ALWAYS_TURN_OFF_ENABLED, enabled)
    }

    // ---- batteries widget: its Bluetooth and AirSync sources and its ring count ----
    private val _isBluetoothDevicesEnabled = storedFlag(SettingsRepository.KEY_SHOW_BLUETOOTH_DEVICES)
    val isBluetoothDevicesEnabled: State<Boolean> = _isBluetoothDevicesEnabled
    private val _isAirSyncConnectionEnabled = storedFlag(KEY_AIRSYNC_CONNECTION_ENABLED)
    private val _batteryWidgetMaxDevices = mutableIntStateOf(settingsRepository.getBatteryWidgetMaxDevices())

    /** The most rings the Batteries widget shows, as saved by [setBatteryWidgetMaxDevices]. */
    val batteryWidgetMaxDevices: IntState = _batteryWidgetMaxDevices

    /** Whether the Mac that AirSync reports is a widget source (it sits above the order's separator). */
    fun isAirSyncConnectionEnabled(): State<Boolean> = _isAirSyncConnectionEnabled

    fun setAirSyncConnectionEnabled(enabled: Boolean, context: Context) {
        setStoredFlag(_isAirSyncConnectionEnabled, KEY_AIRSYNC_CONNECTION_ENABLED, enabled)
    }

    fun setBluetoothDevicesEnabled(enabled: Boolean) {
        setStoredFlag(_isBluetoothDevicesEnabled, SettingsRepository.KEY_SHOW_BLUETOOTH_DEVICES, enabled)
    }

    fun setBatteryWidgetMaxDevices(count: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_BATTERY_WIDGET_MAX_DEVICES, count)
        _batteryWidgetMaxDevices.intValue = count
    }

    // ---- island options: the island's settings screen and its option sheets ----
    private val _isIslandAutoDetect = mutableStateOf(settingsRepository.isIslandAutoDetectEnabled)
    val isIslandAutoDetect: State<Boolean> = _isIslandAutoDetect
    private val _isIslandBatteryPeekAlerts = mutableStateOf(settingsRepository.isIslandBatteryPeekAlertsEnabled)
    private val _isIslandBatteryOnlyLow = mutableStateOf(settingsRepository.isIslandBatteryOnlyLowEnabled)
    private val _isIslandTimersShowScreenRecorder = mutableStateOf(settingsRepository.getBoolean(SettingsRepository.KEY_ISLAND_TIMERS_SCREEN_RECORDER, true))
    private val _isIslandTimersFilterApps = storedFlag(SettingsRepository.KEY_ISLAND_TIMERS_FILTER_APPS)
    private val _islandNotifHubOrder = mutableStateOf(settingsRepository.getString(SettingsRepository.KEY_ISLAND_NOTIF_HUB_ORDER, "dynamic") ?: "dynamic")
    val islandNotifHubOrder: State<String> = _islandNotifHubOrder
    private val _isIslandNotifHubIncludeSilent = storedFlag(SettingsRepository.KEY_ISLAND_NOTIF_HUB_INCLUDE_SILENT)
    val isIslandNotifHubIncludeSilent: State<Boolean> = _isIslandNotifHubIncludeSilent
    private val _isIslandNotifHubGroupByApps = storedFlag(SettingsRepository.KEY_ISLAND_NOTIF_HUB_GROUP_BY_APPS)
    val isIslandNotifHubGroupByApps: State<Boolean> = _isIslandNotifHubGroupByApps
    private val _isIslandNotifHubPreferChatPictures = storedFlag(SettingsRepository.KEY_ISLAND_NOTIF_HUB_CHAT_PICTURES)
    val isIslandNotifHubPreferChatPictures: State<Boolean> = _isIslandNotifHubPreferChatPictures
    /** How many icons the hub shows; 0 lets the island choose. */
    val islandNotifHubIcons: MutableIntState = mutableIntStateOf(settingsRepository.getInt(SettingsRepository.KEY_ISLAND_NOTIF_HUB_ICONS, 0))
    private val _islandNotifHubOverflow = mutableStateOf(
        QueueOverflow.entries.firstOrNull { it.name == settingsRepository.getString(SettingsRepository.KEY_ISLAND_NOTIF_HUB_OVERFLOW) } ?: QueueOverflow.Number
    )
    val islandNotifHubOverflow: State<QueueOverflow> = _islandNotifHubOverflow
    val islandPulseShadowSize: MutableFloatState = mutableFloatStateOf(settingsRepository.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_SIZE, 0.6f))
    val islandPulseShadowYShift: MutableFloatState = mutableFloatStateOf(settingsRepository.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_Y_SHIFT, 0.3f))
    val islandPulseShadowSpread: MutableFloatState = mutableFloatStateOf(settingsRepository.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_SPREAD, 2f))
    val islandPulseShadowDurationMs: MutableFloatState =
        mutableFloatStateOf(settingsRepository.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_DURATION_MS, 1_500f))

    fun setIslandAutoDetect(enabled: Boolean) = setStoredFlag(_isIslandAutoDetect, "island_auto_detect", enabled)

    /**
     * Stores the centre of the display's camera cut-out as the island's camera offsets (percent of
     * the screen), so the manual position starts where the camera is; nothing without a cut-out.
     */
    fun autoAlignIslandWithCamera(context: Context) {
        val metrics = context.getSystemService(WindowManager::class.java)?.maximumWindowMetrics ?: return
        val cutout = metrics.windowInsets.displayCutout?.boundingRects?.firstOrNull() ?: return
        settingsRepository.putFloat("island_camera_offset_x", cutout.exactCenterX() * 100f / metrics.bounds.width())
        settingsRepository.putFloat("island_camera_offset_y", cutout.exactCenterY() * 100f / metrics.bounds.height())
    }

    fun isIslandBatteryPeekAlerts(): State<Boolean> = _isIslandBatteryPeekAlerts
    fun setIslandBatteryPeekAlerts(enabled: Boolean) = setStoredFlag(_isIslandBatteryPeekAlerts, "island_battery_peek_alerts", enabled)
    fun isIslandBatteryOnlyLow(): State<Boolean> = _isIslandBatteryOnlyLow
    fun setIslandBatteryOnlyLow(enabled: Boolean) = setStoredFlag(_isIslandBatteryOnlyLow, "island_battery_only_low", enabled)

    fun isIslandTimersShowScreenRecorder(): State<Boolean> = _isIslandTimersShowScreenRecorder
    fun setIslandTimersShowScreenRecorder(enabled: Boolean) =
        setStoredFlag(_isIslandTimersShowScreenRecorder, SettingsRepository.KEY_ISLAND_TIMERS_SCREEN_RECORDER, enabled)
    fun isIslandTimersFilterApps(): State<Boolean> = _isIslandTimersFilterApps
    fun setIslandTimersFilterApps(enabled: Boolean) = setStoredFlag(_isIslandTimersFilterApps, SettingsRepository.KEY_ISLAND_TIMERS_FILTER_APPS, enabled)
    suspend fun loadIslandTimersSelectedApps(context: Context): List<AppSelection> = settingsRepository.getIslandTimersSelectedApps()
    suspend fun saveIslandTimersSelectedApps(context: Context, apps: List<AppSelection>) =
        settingsRepository.saveIslandTimersSelectedApps(apps)
    fun updateIslandTimersAppEnabled(context: Context, packageName: String, enabled: Boolean) {
        val apps = settingsRepository.getIslandTimersSelectedApps().filter { it.packageName != packageName }
        settingsRepository.saveIslandTimersSelectedApps(apps + AppSelection(packageName, enabled))
    }

    fun setIslandNotifHubOrder(order: String) {
        settingsRepository.putString(SettingsRepository.KEY_ISLAND_NOTIF_HUB_ORDER, order)
        _islandNotifHubOrder.value = order
    }
    fun setIslandNotifHubIncludeSilent(enabled: Boolean) =
        setStoredFlag(_isIslandNotifHubIncludeSilent, SettingsRepository.KEY_ISLAND_NOTIF_HUB_INCLUDE_SILENT, enabled)
    fun setIslandNotifHubGroupByApps(enabled: Boolean) =
        setStoredFlag(_isIslandNotifHubGroupByApps, SettingsRepository.KEY_ISLAND_NOTIF_HUB_GROUP_BY_APPS, enabled)
    fun setIslandNotifHubPreferChatPictures(enabled: Boolean) =
        setStoredFlag(_isIslandNotifHubPreferChatPictures, SettingsRepository.KEY_ISLAND_NOTIF_HUB_CHAT_PICTURES, enabled)
    fun setIslandNotifHubIcons(count: Int) {
        settingsRepository.putInt(SettingsRepository.KEY_ISLAND_NOTIF_HUB_ICONS, count)
        islandNotifHubIcons.intValue = count
    }
    fun setIslandNotifHubOverflow(overflow: QueueOverflow) {
        settingsRepository.putString(SettingsRepository.KEY_ISLAND_NOTIF_HUB_OVERFLOW, overflow.name)
        _islandNotifHubOverflow.value = overflow
    }

    fun setIslandPulseShadowSize(value: Float) = setIslandFloat(islandPulseShadowSize, SettingsRepository.KEY_ISLAND_PULSE_SHADOW_SIZE, value)
    fun setIslandPulseShadowYShift(value: Float) = setIslandFloat(islandPulseShadowYShift, SettingsRepository.KEY_ISLAND_PULSE_SHADOW_Y_SHIFT, value)
    fun setIslandPulseShadowSpread(value: Float) = setIslandFloat(islandPulseShadowSpread, SettingsRepository.KEY_ISLAND_PULSE_SHADOW_SPREAD, value)
    fun setIslandPulseShadowDurationMs(value: Float) =
        setIslandFloat(islandPulseShadowDurationMs, SettingsRepository.KEY_ISLAND_PULSE_SHADOW_DURATION_MS, value)

    private fun setIslandFloat(state: MutableFloatState, key: String, value: Float) {
        settingsRepository.putFloat(key, value)
        state.floatValue = value
    }

    private fun storedFlag(key: String): MutableState<Boolean> =
        mutableStateOf(settingsRepository.getBoolean(key)).also { storedFlags[key] = it }

    private fun setStoredFlag(state: MutableState<Boolean>, key: String, enabled: Boolean) {
        settingsRepository.putBoolean(key, enabled)
        state.value = enabled
    }

    companion object {
        // DIY action picker: the flashlight action's options.
        const val KEY_FLASHLIGHT_FADE_ENABLED = "flashlight_fade_enabled"
        const val KEY_FLASHLIGHT_ALWAYS_TURN_OFF_ENABLED = "flashlight_always_turn_off_enabled"
        const val KEY_AIRSYNC_CONNECTION_ENABLED = "airsync_connection_enabled"
        const val KEY_PITCH_BLACK_THEME = "pitch_black_theme_enabled"
        const val KEY_PINNED_FEATURES = "pinned_features"
        const val KEY_PRE_RELEASE_CHECK = "pre_release_check_enabled"
        const val KEY_UPDATE_NOTIFICATION = "update_notification_enabled"
        const val KEY_LAST_UPDATE_CHECK = "last_update_check_time"
        const val REQUEST_POST_NOTIFICATIONS = 1001
        const val REQUEST_SHIZUKU = 1002
        const val REQUEST_LOCATION = 1003
        const val REQUEST_BACKGROUND_LOCATION = 1004

        /** Keys and the overlay the shell-backed switches write (developer options). */
        const val WIFI_DISPLAY_CERTIFICATION_ON = "wifi_display_certification_on"
        const val MOBILE_DATA_ALWAYS_ON = "mobile_data_always_on"
        const val SECURE_OVERLAY_SETTINGS = "secure_overlay_settings"
        const val INGRESS_RATE_LIMIT_BYTES_PER_SECOND = "ingress_rate_limit_bytes_per_second"
        const val TRANSPARENT_NAVIGATION_BAR_OVERLAY = "com.android.internal.systemui.navbar.transparent"
        const val NO_DOWNLOAD_RATE_LIMIT = -1

        /** The last update check's result, kept for view models created later in the process. */
        var cachedIsUpdateAvailable: Boolean = false
        var cachedUpdateInfo: UpdateInfo? = null

        const val KEY_ENABLE_UNSUPPORTED_FEATURES = "enable_unsupported_features"
        const val KEY_SHOW_LEGACY_FEATURES = "show_legacy_features"
        const val KEY_USE_USAGE_ACCESS = "use_usage_access"
        const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        const val KEY_APP_VOLUME_ENABLED = "app_volume_enabled"
        const val KEY_ONLINE_HELP_MEDIA = "online_help_media_enabled"
        const val KEY_SHAKE_FOR_HELP = "shake_for_help_enabled"
        const val KEY_AUDIO_SAFE_VOLUME_DISABLED = "audio_safe_volume_disabled"
        const val KEY_BUTTON_REMAP_ENABLED = "button_remap_enabled"
        const val KEY_CALENDAR_SYNC_ENABLED = "calendar_sync_enabled"
        const val KEY_CALL_SYNC_ENABLED = "call_sync_enabled"
        const val KEY_CALL_VIBRATIONS_ENABLED = "call_vibrations_enabled"
        const val KEY_CONSCIOUS_GATE_ENABLED = "conscious_gate_enabled"
        const val KEY_DUO_ENABLED = "duo_enabled"
        const val KEY_DYNAMIC_NIGHT_LIGHT_ENABLED = "dynamic_night_light_enabled"
        const val KEY_FLASHLIGHT_PULSE_ENABLED = "flashlight_pulse_enabled"
        const val KEY_HILIGHT_NOTIFICATIONS_ENABLED = "hilight_notifications_enabled"
        const val KEY_HILIGHT_PROGRESS_ENABLED = "hilight_progress_enabled"
        const val KEY_ISLAND_ENABLED = "island_enabled"
        const val KEY_LOCKSCREEN_SHORTCUTS_ENABLED = "lockscreen_shortcuts_enabled"
        const val KEY_MAPS_POWER_SAVING_ENABLED = "maps_power_saving_enabled"
        const val KEY_NOTIFICATION_LIGHTING_ENABLED = "notification_lighting_enabled"
        const val KEY_NOTIFICATION_SYNC_ENABLED = "notification_sync_enabled"
        const val KEY_PIXEL_SEARCHBAR_ENABLED = "pixel_searchbar_enabled"
        const val KEY_POCKET_MODE_ENABLED = "pocket_mode_enabled"
        const val KEY_SCREEN_LOCKED_SECURITY_ENABLED = "screen_locked_security_enabled"
        const val KEY_SHOW_NOTIFICATION_SNOOZE_ENABLED = "show_notification_snooze_enabled"
        const val KEY_SMART_PIXELS_ENABLED = "smart_pixels_enabled"
        const val KEY_SNOOZE_HEADS_UP_ENABLED = "snooze_heads_up_enabled"
        const val KEY_STATUS_BAR_ICON_CONTROL_ENABLED = "status_bar_icon_control_enabled"
        const val KEY_STATUS_GLANCE_ENABLED = "status_glance_enabled"
        const val KEY_VOLUME_STEPS_ENABLED = "volume_steps_enabled"

        // device features
        const val KEY_CALENDAR_SYNC_SELECTED = "calendar_sync_selected_calendars"
        const val KEY_STATUS_GLANCE_SELECTED_CALENDARS = "status_glance_calendar_selected_calendars"
    }
}
