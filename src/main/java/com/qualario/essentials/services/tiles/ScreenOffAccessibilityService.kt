/*
 * The app's accessibility service, where the features that act while other apps run live. It
 * filters the volume keys for volume steps, follows which app is in front (window state events)
 * and hands each change to the back gesture controller (per-app edge widths), Shut-Up!
 * (AppFlowHandler), the conscious gate and the Duo overlay's media follower, and follows the
 * window list to know when the system volume panel shows, opening the app volume sheet over it
 * while app volume is on (AppVolumeController runs with the service). The screenshot share
 * clean-up gets the system UI's clicks, the app in front and the screen turning off. It also offers the global screen-off
 * action to automations through [instance], set while the system keeps the service connected.
 *
 * The system UI and this app itself never count as the app in front, so pulling down the shade
 * or the gate's own screen does not read as leaving an app. Shell writes of the back gesture run
 * one at a time off the main thread; the rest runs on the main thread.
 */
package com.qualario.essentials.services.tiles

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.handlers.AppFlowHandler
import com.qualario.essentials.services.handlers.ScreenshotShareCleanupHandler
import com.qualario.essentials.services.handlers.ConsciousGateHandler
import com.qualario.essentials.services.handlers.DuoOverlayHandler
import com.qualario.essentials.services.handlers.VolumeStepsHandler
import com.qualario.essentials.ui.activities.AppVolumeControlActivity
import com.qualario.essentials.utils.media.AppVolumeController
import com.qualario.essentials.utils.VolumePanelDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ScreenOffAccessibilityService : AccessibilityService() {

    private lateinit var settings: SettingsRepository
    private lateinit var volumeStepsHandler: VolumeStepsHandler
    lateinit var appFlowHandler: AppFlowHandler
        private set
    lateinit var consciousGateHandler: ConsciousGateHandler
        private set
    private lateinit var duoOverlayHandler: DuoOverlayHandler
    private lateinit var screenshotShareHandler: ScreenshotShareCleanupHandler
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = screenshotShareHandler.onScreenOff()
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val shellScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private var foregroundPackage: String? = null
    private var volumePanelShowing = false

    /** Whether the volume panel on screen came from this app's own steps (then keys stay ours). */
    private var panelFromSteps = false

    override fun onCreate() {
        super.onCreate()
        settings = SettingsRepository(this)
        volumeStepsHandler = VolumeStepsHandler(this)
        appFlowHandler = AppFlowHandler(this)
        consciousGateHandler = ConsciousGateHandler(this)
        duoOverlayHandler = DuoOverlayHandler(this)
        screenshotShareHandler = ScreenshotShareCleanupHandler(this, mainScope)
        ContextCompat.registerReceiver(
            this, screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    public override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        duoOverlayHandler.start()
        AppVolumeController.updateState(this)
    }

    /**
     * Volume keys go to volume steps, except while a volume panel that this app's steps did not
     * open is on screen (another stream's panel, e.g. during a call's or the system's own
     * adjustment): then the system handles them.
     */
    public override fun onKeyEvent(event: KeyEvent): Boolean {
        if (volumePanelShowing && !panelFromSteps) return false
        val consumed = volumeStepsHandler.onKeyEvent(event)
        if (consumed) panelFromSteps = true
        return consumed
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> onWindowsChanged()
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                val packageName = resolveActivePackage() ?: event.packageName?.toString() ?: return
                screenshotShareHandler.onForegroundPackage(packageName)
                onForegroundPackage(packageName)
            }
            AccessibilityEvent.TYPE_VIEW_CLICKED -> screenshotShareHandler.onViewClicked(event, foregroundPackage)
        }
    }

    private fun onWindowsChanged() {
        val wasShowing = volumePanelShowing
        volumePanelShowing = windows.orEmpty().any { VolumePanelDetector.isVolumePanel(it) }
        if (volumePanelShowing && !wasShowing && settings.isAppVolumeEnabled()) {
            startActivity(Intent(this, AppVolumeControlActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (!volumePanelShowing) {
            panelFromSteps = false
            volumeStepsHandler.stop()
        }
    }

    private fun onForegroundPackage(packageName: String) {
        if (packageName == this.packageName || packageName == SYSTEM_UI || packageName == foregroundPackage) return
        foregroundPackage = packageName
        foregroundApp.value = packageName
        val configs = settings.getBackGestureAppConfigs().associateBy { it.packageName }
        shellScope.launch { settings.backGesture.onAppChanged(packageName, configs) }
        appFlowHandler.onForegroundApp(packageName)
        consciousGateHandler.onForegroundApp(packageName)
    }

    /** Locks the screen (the global screen-off action); false when the system refuses it. */
    fun lockScreen(): Boolean = performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)

    override fun onInterrupt() {
        volumeStepsHandler.stop()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        volumeStepsHandler.stop()
        appFlowHandler.release()
        consciousGateHandler.release()
        duoOverlayHandler.stop()
        unregisterReceiver(screenOffReceiver)
        shellScope.cancel()
        mainScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val SYSTEM_UI = "com.android.systemui"

        /** The connected service, or null while accessibility access is off. */
        @Volatile
        var instance: ScreenOffAccessibilityService? = null
            private set

        /** The app in front as the service last saw it (never this app or System UI). */
        val foregroundApp = MutableStateFlow<String?>(null)
    }
}
