/*
 * Runs once per process at startup. It first deletes leftovers from earlier features: preferences,
 * an AndroidKeyStore entry, notifications and their channels, and scheduled wallpaper work. It
 * also turns the daily wallpaper auto-update setting off. It then publishes the application
 * context through the companion, initializes the singleton helpers in a fixed order and starts the
 * required services. Only DeviceInfoSyncManager is initialized off the main thread, so it may
 * finish after onCreate returns. Last, it registers a receiver for screen and unlock broadcasts,
 * which onTerminate unregisters.
 */
package com.qualario.essentials

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.work.WorkManager
import com.qualario.essentials.appfunctions.AppFunctionAvailabilityManager
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.services.CalendarSyncManager
import com.qualario.essentials.services.CallSyncManager
import com.qualario.essentials.services.DeviceInfoSyncManager
import com.qualario.essentials.services.automation.AutomationManager
import com.qualario.essentials.services.receivers.SecurityReceiver
import com.qualario.essentials.utils.CarConnectionMonitor
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.LogManager
import com.qualario.essentials.utils.ScreenshotAutoCleanObserver
import com.qualario.essentials.utils.ServiceUtils
import java.security.KeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lsposed.hiddenapibypass.HiddenApiBypass

class EssentialsApp : Application() {
    companion object {
        /**
         * Because this is lateinit and assigned only in onCreate, reading it before that
         * assignment throws UninitializedPropertyAccessException; the private setter keeps other
         * code from replacing it.
         */
        lateinit var context: Context
            private set
    }

    /**
     * A single instance lives as long as the application, so onTerminate unregisters the same
     * object that onCreate registered.
     */
    private val securityReceiver = SecurityReceiver()

    override fun onCreate() {
        super.onCreate()

        // Remove leftover security preferences, key and notifications
        try {
            deleteSharedPreferences("nosy_owner")
            // The keystore must be loaded before it can be queried. Any exception anywhere in this
            // cleanup block is swallowed, so a failing keystore or a missing service never stops
            // startup.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias("horyvo_nosy_owner")) {
                keyStore.deleteEntry("horyvo_nosy_owner")
            }
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { nm ->
                nm.cancel(4901)
                nm.cancel(4902)
                nm.deleteNotificationChannel("nosy_camera")
                nm.deleteNotificationChannel("nosy_alerts")
            }
        } catch (_: Exception) {}

        // Disable Daily Wallpaper auto update and cancel its work
        SettingsRepository(this).putBoolean("daily_wallpaper_auto_update", false)
        try {
            // WorkManager.getInstance throws when WorkManager is not initialized, so the catch
            // lets startup continue. Cancelling by unique name and by tag covers work enqueued
            // either way.
            val workManager = WorkManager.getInstance(this)
            workManager.cancelUniqueWork("daily_wallpaper_check_work")
            workManager.cancelUniqueWork("daily_wallpaper_retry_work")
            workManager.cancelAllWorkByTag("com.qualario.essentials.services.DailyWallpaperWorker")
        } catch (_: Exception) {}

        // Sync torch restriction
        SettingsRepository(this).syncTorchRestriction()

        // Everything above runs before this assignment, so none of those calls can read
        // EssentialsApp.context yet.
        context = applicationContext

        // Clear any leftover Shizuku status notifications
        (getSystemService(NOTIFICATION_SERVICE) as? android.app.NotificationManager)?.let { nm ->
            nm.cancel(9001) // removed Shizuku status notification id if present
            nm.deleteNotificationChannel("shizuku_status_channel")
        }

        HapticUtil.initialize(this)
        TranslationManager.init(this)

        // Read the configuration early; failures are ignored
        try {
            resources?.configuration
        } catch (_: Exception) {}

        try {
            // Exempt all hidden APIs from restrictions
            HiddenApiBypass.setHiddenApiExemptions("")
        } catch (_: Throwable) {
        }
        CarConnectionMonitor.initialize(this)
        LogManager.init(this)
        
        DIYRepository.init(this)
        AutomationManager.init(this)
        CalendarSyncManager.init(this)
        CallSyncManager.init(this)
        
        // Initialize DeviceInfoSyncManager in background
        CoroutineScope(Dispatchers.IO).launch {
            DeviceInfoSyncManager.init(this@EssentialsApp)
        }

        ServiceUtils.startRequiredServices(this)
        ScreenshotAutoCleanObserver(this).start()

        AppFunctionAvailabilityManager.updateAvailability(this)

        // Register security receiver for screen and unlock events
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // The overload that takes an export flag exists only from API 33, so older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(securityReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(securityReceiver, filter)
        }
    }

    /**
     * Android only calls onTerminate in emulated processes, so on real devices the receiver stays
     * registered until the process dies.
     */
    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(securityReceiver)
    }
}
