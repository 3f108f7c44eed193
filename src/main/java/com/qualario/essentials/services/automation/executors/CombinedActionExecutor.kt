/*
 * Performs the actions of an automation, one after another in list order (a Wait action delays
 * the ones after it). Before each action it checks the permissions the action names; when one is
 * missing the action is skipped and AutomationFailureNotifier says which (it stays quiet when
 * Shizuku is the one missing). An action that fails tells the user the same way, with the reason,
 * and the next action still runs. Effects go through the platform where the app may use it
 * (audio, camera torch, settings it may write, Do-Not-Disturb, media sessions, activities) and
 * through the privileged shell (ShellUtils) where only the shell may act. Feature switches
 * (Duo, the island, status glance, notification lighting, flashlight pulse, smart pixels) are the
 * same stored flags the main screen writes. Actions whose part of the app is not in this build
 * yet (the accessibility service's screenshot and circle to search, Hilight lights, the
 * notification lighting overlay, caffeinate, the charging-mode store) report that they are not
 * available. Essential search opens the app's search-results screen; screen off by accessibility
 * goes through the connected accessibility service.
 */
package com.qualario.essentials.services.automation.executors

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.Rating
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.service.notification.Condition
import android.service.notification.ZenDeviceEffects
import android.util.Log
import android.view.KeyEvent
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.HapticFeedbackType
import com.qualario.essentials.domain.ScreenOffMethod
import com.qualario.essentials.domain.controller.ZenModeController
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.services.DeviceInfoSyncManager
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.utils.AutomationFailureNotifier
import com.qualario.essentials.utils.AutomationNotificationPoster
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.ui.activities.PixelSearchResultsActivity
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

object CombinedActionExecutor {
    private const val TAG = "CombinedActionExecutor"

    /** The id of the app's own Do-Not-Disturb mode that carries the device effects. */
    private const val KEY_DEVICE_EFFECTS_RULE = "device_effects_zen_rule_id"

    suspend fun executeAll(context: Context, actions: List<Action>) {
        val appContext = context.applicationContext
        for (action in actions) {
            val missing = AutomationFailureNotifier.missingPermissions(appContext, action)
            if (missing.isNotEmpty()) {
                AutomationFailureNotifier.notifyMissingPermissions(appContext, action, missing)
                continue
            }
            try {
                execute(appContext, action)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "${action.javaClass.simpleName} failed", e)
                AutomationFailureNotifier.notifyFailure(appContext, action, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private suspend fun execute(context: Context, action: Action) {
        when (action) {
            // Shortcuts
            Action.PinApp -> shell(
                context, action,
                "am task lock \$(dumpsys activity recents | grep -m 1 'Recent #0' | sed -n 's/.* #\\([0-9]*\\) .*/\\1/p')"
            )
            Action.SplitScreen -> shell(context, action, "input keycombination KEYCODE_META_LEFT KEYCODE_CTRL_LEFT KEYCODE_DPAD_LEFT")
            is Action.CircleToSearch -> when (action.method) {
                Action.CircleToSearchMethod.SHIZUKU -> shell(context, action, "input keyevent --longpress KEYCODE_HOME")
                Action.CircleToSearchMethod.ACCESSIBILITY -> unavailable(context, action)
            }
            Action.TakeScreenshot -> unavailable(context, action)
            Action.EssentialSearch -> context.startActivity(
                Intent(context, PixelSearchResultsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Action.HoryvoAssistant -> fail(context, action, R.string.automation_reason_removed)
            Action.AIAssistant -> start(context, action, Intent(Intent.ACTION_ASSIST))
            Action.OpenCamera -> start(context, action, Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
            Action.OpenVideoCamera -> start(context, action, Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA))
            Action.OpenQrScanner -> openQrScanner(context, action)
            Action.OpenNowPlayingApp -> openNowPlayingApp(context, action)
            is Action.OpenApp -> {
                val launch = context.packageManager.getLaunchIntentForPackage(action.packageName)
                if (launch == null) fail(context, action, R.string.automation_reason_app_missing) else start(context, action, launch)
            }
            is Action.OpenActivity -> if (action.requiresRoot) {
                shell(context, action, "am start -n ${action.packageName}/${action.className}")
            } else {
                start(context, action, Intent().setClassName(action.packageName, action.className))
            }
            is Action.Keyboard -> action.inputMethodId?.let {
                Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, it)
            }
            is Action.ScreenOff -> {
                when (action.haptic) {
                    HapticFeedbackType.NONE -> Unit
                }
                when (action.method) {
                    ScreenOffMethod.INPUT -> shell(context, action, "input keyevent KEYCODE_SLEEP")
                    ScreenOffMethod.ACCESSIBILITY ->
                        if (ScreenOffAccessibilityService.instance?.lockScreen() != true) unavailable(context, action)
                }
            }

            // Sound
            Action.CycleSoundModes -> audio(context).ringerMode = when (audio(context).ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> AudioManager.RINGER_MODE_VIBRATE
                AudioManager.RINGER_MODE_VIBRATE -> AudioManager.RINGER_MODE_SILENT
                else -> AudioManager.RINGER_MODE_NORMAL
            }
            Action.ToggleVibrate -> audio(context).ringerMode =
                if (audio(context).ringerMode == AudioManager.RINGER_MODE_VIBRATE) AudioManager.RINGER_MODE_NORMAL
                else AudioManager.RINGER_MODE_VIBRATE
            Action.ToggleMute -> audio(context).ringerMode =
                if (audio(context).ringerMode == AudioManager.RINGER_MODE_SILENT) AudioManager.RINGER_MODE_NORMAL
                else AudioManager.RINGER_MODE_SILENT
            Action.ToggleDoNotDisturb -> {
                val manager = context.getSystemService(NotificationManager::class.java)!!
                manager.setInterruptionFilter(
                    if (manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) {
                        NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    } else {
                        NotificationManager.INTERRUPTION_FILTER_ALL
                    }
                )
            }
            is Action.SoundMode -> audio(context).ringerMode = when (action.mode) {
                Action.SoundModeType.SOUND -> AudioManager.RINGER_MODE_NORMAL
                Action.SoundModeType.VIBRATE -> AudioManager.RINGER_MODE_VIBRATE
                Action.SoundModeType.SILENT -> AudioManager.RINGER_MODE_SILENT
            }
            is Action.SetVolume -> setVolume(context, action)
            Action.ToggleMediaVolume ->
                audio(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0)
            Action.HapticVibration -> HapticUtil.performStrongDoubleHaptic(context)
            is Action.SetMode -> when (action.execute()) {
                ZenModeController.Result.DONE -> Unit
                ZenModeController.Result.NOT_FOUND -> fail(context, action, R.string.automation_reason_mode_not_found)
                ZenModeController.Result.NO_CONDITION -> fail(context, action, R.string.automation_reason_mode_no_condition)
            }
            is Action.DeviceEffects -> deviceEffects(context, action)

            // Media
            Action.MediaPlayPause -> mediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            Action.MediaNext -> mediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT)
            Action.MediaPrevious -> mediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            Action.LikeCurrentSong -> likeCurrentSong(context, action)

            // Feature switches and overlays
            Action.TurnOnDuo -> setFlag(context, MainViewModel.KEY_DUO_ENABLED, Action.OverlayMode.ON)
            Action.TurnOffDuo -> setFlag(context, MainViewModel.KEY_DUO_ENABLED, Action.OverlayMode.OFF)
            Action.ToggleDuo -> setFlag(context, MainViewModel.KEY_DUO_ENABLED, Action.OverlayMode.TOGGLE)
            Action.TurnOnIsland -> setFlag(context, MainViewModel.KEY_ISLAND_ENABLED, Action.OverlayMode.ON)
            Action.TurnOffIsland -> setFlag(context, MainViewModel.KEY_ISLAND_ENABLED, Action.OverlayMode.OFF)
            Action.ToggleIsland -> setFlag(context, MainViewModel.KEY_ISLAND_ENABLED, Action.OverlayMode.TOGGLE)
            Action.TurnOnStatusGlance -> setFlag(context, MainViewModel.KEY_STATUS_GLANCE_ENABLED, Action.OverlayMode.ON)
            Action.TurnOffStatusGlance -> setFlag(context, MainViewModel.KEY_STATUS_GLANCE_ENABLED, Action.OverlayMode.OFF)
            Action.ToggleStatusGlance -> setFlag(context, MainViewModel.KEY_STATUS_GLANCE_ENABLED, Action.OverlayMode.TOGGLE)
            is Action.OverlayControl -> {
                setFlag(context, MainViewModel.KEY_DUO_ENABLED, action.duo)
                setFlag(context, MainViewModel.KEY_ISLAND_ENABLED, action.island)
                setFlag(context, MainViewModel.KEY_STATUS_GLANCE_ENABLED, action.statusGlance)
            }
            is Action.SometimesEssentials -> sometimesEssentials(context, action)
            is Action.TriggerNotificationLighting, is Action.Hilight -> unavailable(context, action)

            // Flashlight
            Action.TurnOnFlashlight -> torch(context, action, true)
            Action.TurnOffFlashlight -> torch(context, action, false)
            Action.ToggleFlashlight -> {
                val camera = context.getSystemService(CameraManager::class.java)!!
                // The callback hears the current torch state once, then flips it and unregisters.
                camera.registerTorchCallback(TorchModeCallback(camera), Handler(Looper.getMainLooper()))
            }

            // Display and system
            Action.TurnOnAutoBrightness -> brightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            Action.TurnOffAutoBrightness -> brightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            Action.ToggleAutoBrightness -> brightnessMode(
                context,
                if (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                ) {
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                } else {
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                }
            )
            Action.TurnOnLowPower -> shell(context, action, "cmd power set-mode 1")
            Action.TurnOffLowPower -> shell(context, action, "cmd power set-mode 0")
            Action.TurnOnCaffeinate, Action.TurnOffCaffeinate -> unavailable(context, action)
            Action.TurnOnBackGesture -> Action.TurnOnBackGesture.execute(context)
            Action.TurnOffBackGesture -> Action.TurnOffBackGesture.execute(context)
            is Action.DimWallpaper -> shell(context, action, "cmd wallpaper set-dim-amount ${action.dimAmount}")
            is Action.SetChargingMode -> unavailable(context, action)
            is Action.FreezeApps -> freeze(context, action, action.packageNames, true)
            is Action.UnfreezeApps -> freeze(context, action, action.packageNames, false)
            is Action.FreezeTag -> freeze(
                context, action,
                SettingsRepository(context).getFreezeTags().filter { it.id in action.tagIds }.flatMap { it.packageNames }.distinct(),
                action.mode == "Freeze"
            )
            is Action.CustomSettings -> action.entries.forEach { entry ->
                val resolver = context.contentResolver
                when (entry.table) {
                    Action.SettingsTable.SYSTEM -> Settings.System.putString(resolver, entry.key, entry.value)
                    Action.SettingsTable.SECURE -> Settings.Secure.putString(resolver, entry.key, entry.value)
                    Action.SettingsTable.GLOBAL -> Settings.Global.putString(resolver, entry.key, entry.value)
                }
            }
            is Action.SendNotification -> AutomationNotificationPoster.post(context, action)
            is Action.Wait -> delay(action.seconds.coerceAtLeast(0) * 1000L)

            // Connectivity
            Action.TurnOnWifi -> shell(context, action, "svc wifi enable")
            Action.TurnOffWifi -> shell(context, action, "svc wifi disable")
            Action.ToggleWifi -> shell(
                context, action,
                if (context.getSystemService(WifiManager::class.java)!!.isWifiEnabled) "svc wifi disable" else "svc wifi enable"
            )
            Action.TurnOnCellularData -> shell(context, action, "svc data enable")
            Action.TurnOffCellularData -> shell(context, action, "svc data disable")
            Action.ToggleCellularData -> shell(
                context, action,
                if (Settings.Global.getInt(context.contentResolver, "mobile_data", 0) == 1) "svc data disable" else "svc data enable"
            )
            Action.TurnOnHotspot, Action.TurnOffHotspot, Action.ToggleHotspot -> unavailable(context, action)
        }
    }

    private fun audio(context: Context): AudioManager = context.getSystemService(AudioManager::class.java)!!

    private fun fail(context: Context, action: Action, reason: Int) =
        AutomationFailureNotifier.notifyFailure(context, action, context.getString(reason))

    /** The part of the app this action needs is not in this build yet. */
    private fun unavailable(context: Context, action: Action) =
        fail(context, action, R.string.automation_reason_unavailable)

    /** Freezes or unfreezes [packages] in the freeze mode set; fails when the shell refuses one. */
    private fun freeze(context: Context, action: Action, packages: List<String>, freeze: Boolean) {
        val failed = packages.count {
            !(if (freeze) FreezeManager.freezeApp(context, it) else FreezeManager.unfreezeApp(context, it))
        }
        if (failed > 0) fail(context, action, R.string.automation_reason_shell_failed)
    }

    private fun shell(context: Context, action: Action, command: String) {
        if (!ShellUtils.runCommand(context, command)) fail(context, action, R.string.automation_reason_shell_failed)
    }

    private fun start(context: Context, action: Action, intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            fail(context, action, R.string.automation_reason_no_activity)
        }
    }

    /** Writes the feature switch [key] as [mode] says: on, off, the other way round, or not at all. */
    private fun setFlag(context: Context, key: String, mode: Action.OverlayMode) {
        val settings = SettingsRepository(context)
        when (mode) {
            Action.OverlayMode.SKIP -> Unit
            Action.OverlayMode.ON -> settings.putBoolean(key, true)
            Action.OverlayMode.OFF -> settings.putBoolean(key, false)
            Action.OverlayMode.TOGGLE -> settings.putBoolean(key, !settings.getBoolean(key))
        }
    }

    private fun sometimesEssentials(context: Context, action: Action.SometimesEssentials) {
        val settings = SettingsRepository(context)
        if (action.changeNotificationLighting) {
            settings.putBoolean(MainViewModel.KEY_NOTIFICATION_LIGHTING_ENABLED, action.notificationLightingEnabled)
        }
        if (action.changeFlashlightPulse) {
            settings.putBoolean(MainViewModel.KEY_FLASHLIGHT_PULSE_ENABLED, action.flashlightPulseEnabled)
        }
        if (action.changeSmartPixels) {
            settings.putBoolean(MainViewModel.KEY_SMART_PIXELS_ENABLED, action.smartPixelsEnabled)
        }
        if (action.changeSyncSoundModeWatch) {
            settings.putBoolean(DeviceInfoSyncManager.KEY_SYNC_SOUND_MODE, action.syncSoundModeWatchEnabled)
            DeviceInfoSyncManager.forceSync(context)
        }
        if (action.changeAlwaysOnDisplay) {
            Settings.Secure.putInt(context.contentResolver, "doze_always_on", if (action.alwaysOnDisplayMode == "Off") 0 else 1)
        }
        // Battery notification, Essentials on display, glove mode and the lock screen clock have
        // no switch in this build yet.
        if (action.changeBatteryNotification || action.changeEssentialsOnDisplay ||
            action.changeGloveMode || action.changeLockScreenClock
        ) {
            unavailable(context, action)
        }
    }

    private fun setVolume(context: Context, action: Action.SetVolume) {
        val stream = when (action.channel) {
            Action.VolumeChannel.MUSIC -> AudioManager.STREAM_MUSIC
            Action.VolumeChannel.RING -> AudioManager.STREAM_RING
            Action.VolumeChannel.ALARM -> AudioManager.STREAM_ALARM
            Action.VolumeChannel.CALL -> AudioManager.STREAM_VOICE_CALL
            Action.VolumeChannel.NOTIFICATION -> AudioManager.STREAM_NOTIFICATION
            Action.VolumeChannel.SYSTEM -> AudioManager.STREAM_SYSTEM
        }
        val audio = audio(context)
        val max = audio.getStreamMaxVolume(stream)
        val index = (action.level.coerceIn(0, 100) * max + 50) / 100
        audio.setStreamVolume(stream, index.coerceAtLeast(audio.getStreamMinVolume(stream)), 0)
    }

    private fun mediaKey(context: Context, keyCode: Int) {
        val audio = audio(context)
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /** The media session to act on: playing first, then paused; needs notification access. */
    private fun currentSession(context: Context): MediaController? =
        context.getSystemService(MediaSessionManager::class.java)!!
            .getActiveSessions(ComponentName(context, NotificationListener::class.java))
            .sortedWith(PausedThenComparator(PlayingFirstComparator()))
            .firstOrNull()

    private fun openNowPlayingApp(context: Context, action: Action) {
        val session = currentSession(context) ?: return fail(context, action, R.string.automation_reason_no_media)
        val sessionActivity = session.sessionActivity
        if (sessionActivity != null) {
            sessionActivity.send()
        } else {
            val launch = context.packageManager.getLaunchIntentForPackage(session.packageName)
                ?: return fail(context, action, R.string.automation_reason_app_missing)
            start(context, action, launch)
        }
    }

    /** Likes through the player's own like action when it offers one, else through its rating. */
    private fun likeCurrentSong(context: Context, action: Action) {
        if (!AppPermission.NOTIFICATION_LISTENER.isGranted(context)) {
            return AutomationFailureNotifier.notifyMissingPermissions(
                context, action, listOf(AppPermission.NOTIFICATION_LISTENER)
            )
        }
        val session = currentSession(context) ?: return fail(context, action, R.string.automation_reason_no_media)
        val like = session.playbackState?.customActions?.firstOrNull { custom ->
            LIKE_WORDS.any { custom.action.contains(it, ignoreCase = true) || custom.name.contains(it, ignoreCase = true) } &&
                NEGATIVE_WORDS.none { custom.action.contains(it, ignoreCase = true) || custom.name.contains(it, ignoreCase = true) }
        }
        when {
            like != null -> session.transportControls.sendCustomAction(like, null)
            session.ratingType == Rating.RATING_HEART -> session.transportControls.setRating(Rating.newHeartRating(true))
            session.ratingType == Rating.RATING_THUMB_UP_DOWN ->
                session.transportControls.setRating(Rating.newThumbRating(true))
            else -> fail(context, action, R.string.automation_reason_no_like)
        }
    }

    private val LIKE_WORDS = listOf("like", "thumb", "heart", "favorite", "favourite")

    /** Words that mark a player's custom action as the negative one, such as dislike or thumbs down. */
    private val NEGATIVE_WORDS = listOf("dislike", "down")

    /** The system's QR code scanner activity is not exported, so the shell starts it. */
    private fun openQrScanner(context: Context, action: Action) {
        val id = Resources.getSystem().getIdentifier("config_defaultQrCodeComponent", "string", "android")
        val component = if (id == 0) "" else Resources.getSystem().getString(id)
        if (component.isBlank()) return fail(context, action, R.string.automation_reason_no_activity)
        shell(context, action, "am start -n $component")
    }

    private fun torch(context: Context, action: Action, on: Boolean) {
        val camera = context.getSystemService(CameraManager::class.java)!!
        val id = camera.cameraIdList.firstOrNull {
            camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return fail(context, action, R.string.automation_reason_no_flash)
        camera.setTorchMode(id, on)
    }

    private fun brightnessMode(context: Context, mode: Int) {
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode)
    }

    /**
     * Device effects (grayscale, no ambient display, dimmed wallpaper, dark theme) ride on a
     * Do-Not-Disturb mode of the app's own that lets every notification through; the action
     * writes the chosen effects into it and switches it on or off. They exist from Android 15.
     */
    private fun deviceEffects(context: Context, action: Action.DeviceEffects) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return fail(context, action, R.string.automation_reason_needs_android_15)
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val settings = SettingsRepository(context)
        val conditionId = Uri.parse("condition://${context.packageName}/device_effects")
        val effects = ZenDeviceEffects.Builder()
            .setShouldDisplayGrayscale(action.grayscale)
            .setShouldSuppressAmbientDisplay(action.suppressAmbient)
            .setShouldDimWallpaper(action.dimWallpaper)
            .setShouldUseNightMode(action.nightMode)
            .build()
        val rule = AutomaticZenRule.Builder(context.getString(R.string.automation_device_effects_rule), conditionId)
            .setConfigurationActivity(ComponentName(context, MainActivity::class.java))
            .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            .setDeviceEffects(effects)
            .build()
        val stored = settings.getString(KEY_DEVICE_EFFECTS_RULE)
        val ruleId = if (stored != null && manager.getAutomaticZenRule(stored) != null) {
            manager.updateAutomaticZenRule(stored, rule)
            stored
        } else {
            manager.addAutomaticZenRule(rule).also { settings.putString(KEY_DEVICE_EFFECTS_RULE, it) }
        }
        val state = if (action.enabled) Condition.STATE_TRUE else Condition.STATE_FALSE
        manager.setAutomaticZenRuleState(ruleId, Condition(conditionId, "", state))
    }
}
