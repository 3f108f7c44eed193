/*
 * The process start (EssentialsApp.onCreate) runs to its end: the screen receiver is registered,
 * the leftovers of removed features are gone, the daily wallpaper update is off and its work is
 * cancelled, and the engine follows the stored automations. The host's parts that the JVM lacks
 * are given first: the device's key store, and WorkManager (on the device androidx.startup starts
 * it before the application; Robolectric doesn't run the manifest's providers).
 */
package com.qualario.essentials.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.engine.Engine.app
import com.qualario.essentials.services.automation.LocationAutomationWorker
import com.qualario.essentials.services.receivers.SecurityReceiver
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class ProcessStartTest {

    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    private fun screenReceiverRegistered() = shadowOf(app).registeredReceivers.any {
        it.broadcastReceiver is SecurityReceiver &&
            listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)
                .all { action -> it.intentFilter.hasAction(action) }
    }

    @Test
    fun theStartLeavesTheScreenReceiverRegistered() {
        assertTrue(app is EssentialsApp)
        assertSame(app, EssentialsApp.context)
        assertTrue("screen receiver registered", screenReceiverRegistered())
        assertTrue(File(app.filesDir, "logs").isDirectory)
        // WorkManager is started by androidx.startup, as the manifest declares it.
        val provider = app.packageManager.getProviderInfo(
            ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA
        )
        assertEquals("androidx.startup", provider.metaData.getString("androidx.work.WorkManagerInitializer"))
    }

    @Test
    fun aStartRemovesTheLeftovers() {
        HostKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Leftovers of the removed features, as an earlier version left them.
        app.getSharedPreferences("nosy_owner", 0).edit().putString("owner", "x").commit()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .setKeyEntry("horyvo_nosy_owner", byteArrayOf(1), null)
        for ((id, channel) in listOf(4901 to "nosy_camera", 4902 to "nosy_alerts", 9001 to "shizuku_status_channel")) {
            notifications.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW))
            notifications.notify(id, Notification.Builder(app, channel).setContentTitle(channel).build())
        }
        SettingsRepository(app).putBoolean("daily_wallpaper_auto_update", true)
        val wallpaperWork = OneTimeWorkRequestBuilder<LocationAutomationWorker>().setInitialDelay(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(app).enqueueUniqueWork(
            "daily_wallpaper_check_work", androidx.work.ExistingWorkPolicy.REPLACE, wallpaperWork
        )

        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("horyvo_nosy_owner"))
        assertEquals(3, notifications.activeNotifications.size)

        // The process starts again: a new EssentialsApp on the same device.
        EssentialsApp().apply {
            ReflectionHelpers.callInstanceMethod<Any>(this, "attach", ClassParameter.from(android.content.Context::class.java, app.baseContext))
            onCreate()
        }

        assertFalse(File(app.dataDir, "shared_prefs/nosy_owner.xml").exists())
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("horyvo_nosy_owner"))
        assertTrue(notifications.activeNotifications.isEmpty())
        listOf("nosy_camera", "nosy_alerts", "shizuku_status_channel").forEach {
            assertNull(it, notifications.getNotificationChannel(it))
        }
        assertFalse(SettingsRepository(app).getBoolean("daily_wallpaper_auto_update", true))
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(wallpaperWork.id).get()!!.state)
        assertTrue("screen receiver registered", screenReceiverRegistered())
    }
}
