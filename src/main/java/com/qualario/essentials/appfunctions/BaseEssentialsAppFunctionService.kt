/*
 * The app's functions for the system's agents (App Functions): the device's status, the feature
 * switches and settings, freeze tags and DIY automations. Each function does what the app's own
 * switch or screen does, through the same code: feature switches are the flags in
 * SettingsRepository that MainViewModel reads, caffeinate goes through CaffeinateController,
 * low power, wallpaper dim and freezing go through the privileged shell (ShellUtils,
 * FreezeManager) as the DIY actions do, the ringer and the always-on display through the platform
 * as the DIY actions do, the lock-screen clock through its settings screen's writer, screen off
 * through the accessibility service (else the shell's sleep key), and automations through
 * DIYRepository, built from the parameters as the app builds a suggested automation. A value the
 * function doesn't know answers an AppFunctionResult with success false and the reason; a refusal
 * of the system or the shell does the same. EssentialsAppFunctionService routes requests here.
 *
 * The flashlight's state is followed with a torch callback while the service lives; the system
 * reports the current state on registration and each change after.
 */
package com.qualario.essentials.appfunctions

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.service.AppFunctionService
import com.qualario.essentials.R
import com.qualario.essentials.appfunctions.dto.AppFunctionResult
import com.qualario.essentials.appfunctions.dto.AutomationSummary
import com.qualario.essentials.appfunctions.dto.CreateAutomationParams
import com.qualario.essentials.appfunctions.dto.DeviceStatusResponse
import com.qualario.essentials.appfunctions.dto.FreezeTagSummary
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.domain.genai.AutomationSuggestion
import com.qualario.essentials.domain.genai.toDraftAutomation
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.ui.features.system.writeClockStyle
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.viewmodels.MainViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class BaseEssentialsAppFunctionService : AppFunctionService() {
    /** The functions this service offers, with their parameters and results. */
    abstract fun resolveInventory(): AppFunctionInventory

    private val settings by lazy { SettingsRepository(this) }
    private val audio get() = getSystemService(AudioManager::class.java)!!
    private val camera get() = getSystemService(CameraManager::class.java)!!

    /** The torch state of each camera, as the system last reported it. */
    private val torchStates = ConcurrentHashMap<String, Boolean>()
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            torchStates[cameraId] = enabled
        }

        override fun onTorchModeUnavailable(cameraId: String) {
            torchStates.remove(cameraId)
        }
    }

    override fun onCreate() {
        super.onCreate()
        camera.registerTorchCallback(torchCallback, Handler(Looper.getMainLooper()))
    }

    override fun onDestroy() {
        camera.unregisterTorchCallback(torchCallback)
        super.onDestroy()
    }

    // ---- status ----

    /** The battery, the ringer mode and the states of caffeinate, flashlight, AOD and notification lighting. */
    fun getDeviceStatus(): DeviceStatusResponse {
        val battery = getSystemService(BatteryManager::class.java)!!
        return DeviceStatusResponse(
            batteryLevel = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            isCharging = battery.isCharging,
            soundMode = when (audio.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> Action.SoundModeType.SILENT
                AudioManager.RINGER_MODE_VIBRATE -> Action.SoundModeType.VIBRATE
                else -> Action.SoundModeType.SOUND
            }.name,
            isCaffeinateActive = CaffeinateController.isActive.value || CaffeinateController.isStarting.value,
            isFlashlightOn = torchStates.containsValue(true),
            isAodEnabled = Settings.Secure.getInt(contentResolver, DOZE_ALWAYS_ON, 0) == 1,
            isNotificationLightingEnabled = settings.getBoolean(MainViewModel.KEY_NOTIFICATION_LIGHTING_ENABLED),
        )
    }

    // ---- feature switches and settings ----

    /** Turns the torch of the first camera with a flash on or off. */
    fun toggleFlashlight(enabled: Boolean): AppFunctionResult {
        if (DeviceUtils.isTorchRestrictedDevice()) return failed("This phone doesn't let apps use the flashlight")
        val id = camera.cameraIdList.firstOrNull {
            camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return failed("This phone has no flashlight")
        camera.setTorchMode(id, enabled)
        return done("Flashlight ${onOff(enabled)}")
    }

    fun toggleFlashlightPulse(enabled: Boolean): AppFunctionResult {
        if (enabled && DeviceUtils.isTorchRestrictedDevice()) {
            return failed("This phone doesn't let apps use the flashlight")
        }
        settings.putBoolean(MainViewModel.KEY_FLASHLIGHT_PULSE_ENABLED, enabled)
        return done("Flashlight pulse ${onOff(enabled)}")
    }

    fun toggleCaffeinate(enabled: Boolean): AppFunctionResult {
        if (enabled) CaffeinateController.start(this) else CaffeinateController.stop(this)
        return done("Caffeinate ${onOff(enabled)}")
    }

    fun toggleNotificationLighting(enabled: Boolean): AppFunctionResult {
        settings.putBoolean(MainViewModel.KEY_NOTIFICATION_LIGHTING_ENABLED, enabled)
        return done("Notification lighting ${onOff(enabled)}")
    }

    /** Battery saver, through the privileged shell. */
    suspend fun setLowPowerMode(enabled: Boolean): AppFunctionResult =
        shell("cmd power set-mode ${if (enabled) 1 else 0}", "Low power mode ${onOff(enabled)}")

    /** Dims the wallpaper by [dimLevel] percent (0 to 100), through the privileged shell. */
    suspend fun setWallpaperDim(dimLevel: Int): AppFunctionResult {
        if (dimLevel !in 0..100) return failed("The dim level must be 0 to 100, not $dimLevel")
        return shell("cmd wallpaper set-dim-amount ${dimLevel / 100f}", "Wallpaper dimmed by $dimLevel%")
    }

    /** [mode] is Off, Dynamic or On; Dynamic and On both switch the always-on display on. */
    fun setAlwaysOnDisplay(mode: String): AppFunctionResult {
        val known = AOD_MODES.firstOrNull { it.equals(mode, ignoreCase = true) }
            ?: return failed("Unknown always-on display mode $mode; use one of ${AOD_MODES.joinToString()}")
        try {
            Settings.Secure.putInt(contentResolver, DOZE_ALWAYS_ON, if (known == "Off") 0 else 1)
        } catch (e: SecurityException) {
            return failed("The system refused to change the always-on display: ${e.message}")
        }
        return done("Always-on display $known")
    }

    /** [mode] is SOUND, VIBRATE or SILENT. */
    fun setSoundMode(mode: String): AppFunctionResult {
        val type = soundModeType(mode) ?: return failed(
            "Unknown sound mode $mode; use one of ${Action.SoundModeType.entries.joinToString()}"
        )
        audio.ringerMode = when (type) {
            Action.SoundModeType.SOUND -> AudioManager.RINGER_MODE_NORMAL
            Action.SoundModeType.VIBRATE -> AudioManager.RINGER_MODE_VIBRATE
            Action.SoundModeType.SILENT -> AudioManager.RINGER_MODE_SILENT
        }
        return done("Sound mode ${type.name}")
    }

    /** [style] is DEFAULT or SMALL, the styles of the lock-screen clock settings. */
    fun setLockScreenClockStyle(style: String): AppFunctionResult {
        val known = CLOCK_STYLES.firstOrNull { it.equals(style, ignoreCase = true) }
            ?: return failed("Unknown clock style $style; use one of ${CLOCK_STYLES.joinToString()}")
        if (!writeClockStyle(this, known)) return failed(getString(R.string.lock_screen_clock_no_permission))
        return done("Lock screen clock $known")
    }

    suspend fun turnScreenOff(): AppFunctionResult {
        if (ScreenOffAccessibilityService.instance?.lockScreen() == true) return done("Screen off")
        return shell("input keyevent KEYCODE_SLEEP", "Screen off")
    }

    // ---- freeze tags ----

    suspend fun listFreezeTags(): List<FreezeTagSummary> = withContext(Dispatchers.IO) {
        settings.getFreezeTags().map { tag ->
            FreezeTagSummary(
                id = tag.id,
                name = tag.name,
                appCount = tag.packageNames.size,
                isFrozen = tag.packageNames.isNotEmpty() &&
                    tag.packageNames.all { FreezeManager.isAppFrozen(this@BaseEssentialsAppFunctionService, it) },
            )
        }
    }

    suspend fun freezeTagApps(tagId: String): AppFunctionResult = freezeTag(tagId, freeze = true)

    suspend fun unfreezeTagApps(tagId: String): AppFunctionResult = freezeTag(tagId, freeze = false)

    /** Freezes or unfreezes each app of the tag in the freeze mode set; fails when one is refused. */
    private suspend fun freezeTag(tagId: String, freeze: Boolean): AppFunctionResult = withContext(Dispatchers.IO) {
        val context = this@BaseEssentialsAppFunctionService
        val tag = settings.getFreezeTags().firstOrNull { it.id == tagId }
            ?: return@withContext failed("No freeze tag $tagId")
        val verb = if (freeze) "froze" else "unfroze"
        val refused = tag.packageNames.filterNot {
            if (freeze) FreezeManager.freezeApp(context, it) else FreezeManager.unfreezeApp(context, it)
        }
        if (refused.isEmpty()) {
            done("${tag.name}: $verb ${tag.packageNames.size} apps")
        } else {
            failed("${tag.name}: $verb ${tag.packageNames.size - refused.size} apps; refused: ${refused.joinToString()}")
        }
    }

    // ---- automations ----

    fun listAutomations(): List<AutomationSummary> = DIYRepository.automations.value.map { automation ->
        AutomationSummary(
            id = automation.id,
            title = titleOf(automation),
            type = automation.type.name,
            isEnabled = automation.isEnabled,
            triggerOrStateDescription = (automation.trigger ?: automation.state)?.toString()
                ?: automation.selectedApps.joinToString(),
            actionsCount = automation.actionList.size + automation.entryActionList.size +
                automation.exitActionList.size,
        )
    }

    /**
     * Adds a TRIGGER or STATE automation with one action, built as the app builds a suggested
     * automation; the automation has no title of its own, so [params]' title only names it in the
     * answer, which also gives the new id.
     */
    suspend fun createAutomation(params: CreateAutomationParams): AppFunctionResult {
        val type = params.type.uppercase()
        if (type != "TRIGGER" && type != "STATE") return failed("Unknown automation type ${params.type}; use TRIGGER or STATE")
        if (params.actionType == "SoundMode" && soundModeType(params.soundMode) == null) {
            return failed("Unknown sound mode ${params.soundMode}")
        }
        if (params.actionType == "FreezeTag" && settings.getFreezeTags().none { it.id == params.freezeTagId }) {
            return failed("No freeze tag ${params.freezeTagId}")
        }
        val draft = AutomationSuggestion(
            type = type,
            title = params.title,
            triggerType = params.triggerType,
            stateType = params.stateType,
            actionTypes = listOf(params.actionType),
            hour = params.hour,
            minute = params.minute,
            endHour = params.endHour,
            endMinute = params.endMinute,
            soundMode = params.soundMode,
            freezeTagMode = params.freezeMode,
            freezeTagIds = listOf(params.freezeTagId),
            dimWallpaperAmount = params.dimWallpaperAmount,
        ).toDraftAutomation() ?: return failed("Unknown action ${params.actionType}")
        when {
            type == "TRIGGER" && draft.trigger == null -> return failed("Unknown trigger ${params.triggerType}")
            type == "STATE" && draft.state == null -> return failed("Unknown state ${params.stateType}")
            !timesValid(draft) -> return failed("Hours must be 0 to 23 and minutes 0 to 59")
        }
        withContext(Dispatchers.IO) { DIYRepository.addAutomation(draft) }
        return done("Created automation \"${params.title}\" with id ${draft.id}")
    }

    suspend fun toggleAutomation(automationId: String, enabled: Boolean): AppFunctionResult {
        if (DIYRepository.automations.value.none { it.id == automationId }) return failed("No automation $automationId")
        withContext(Dispatchers.IO) { DIYRepository.setAutomationEnabled(automationId, enabled) }
        return done("Automation $automationId ${onOff(enabled)}")
    }

    suspend fun deleteAutomation(automationId: String): AppFunctionResult {
        if (DIYRepository.automations.value.none { it.id == automationId }) return failed("No automation $automationId")
        withContext(Dispatchers.IO) { DIYRepository.deleteAutomation(automationId) }
        return done("Automation $automationId deleted")
    }

    // ---- helpers ----

    private suspend fun shell(command: String, doneMessage: String): AppFunctionResult {
        val ran = withContext(Dispatchers.IO) { ShellUtils.runCommand(this@BaseEssentialsAppFunctionService, command) }
        return if (ran) done(doneMessage) else failed("The privileged shell (Shizuku or root) refused or isn't available")
    }

    private fun soundModeType(mode: String): Action.SoundModeType? =
        Action.SoundModeType.entries.firstOrNull { it.name.equals(mode, ignoreCase = true) }

    private fun timesValid(automation: Automation): Boolean {
        val times = when (val trigger = automation.trigger) {
            is Trigger.Schedule -> listOf(trigger.hour to trigger.minute)
            else -> when (val state = automation.state) {
                is State.TimePeriod -> listOf(state.startHour to state.startMinute, state.endHour to state.endMinute)
                else -> emptyList()
            }
        }
        return times.all { (hour, minute) -> hour in 0..23 && minute in 0..59 }
    }

    /** The title the automation's card in the DIY tab shows. */
    private fun titleOf(automation: Automation): String = when (automation.type) {
        Automation.Type.TRIGGER -> when (val trigger = automation.trigger) {
            is Trigger.ArriveAtLocation -> trigger.placeName.takeIf { it.isNotBlank() }
                ?.let { getString(R.string.diy_trigger_arrive_location_named, it) } ?: getString(trigger.title)
            is Trigger.LeaveLocation -> trigger.placeName.takeIf { it.isNotBlank() }
                ?.let { getString(R.string.diy_trigger_leave_location_named, it) } ?: getString(trigger.title)
            null -> ""
            else -> getString(trigger.title)
        }
        Automation.Type.STATE -> automation.state?.let { getString(it.title) }.orEmpty()
        Automation.Type.APP -> getString(R.string.diy_create_app_title) + " (" + automation.selectedApps.size + ")"
        Automation.Type.ACTION_SHORTCUT -> getString(R.string.diy_create_action_shortcut_title)
        Automation.Type.ACCESSIBILITY_SHORTCUT,
        Automation.Type.ACCESSIBILITY_SHORTCUT_1 -> getString(R.string.diy_create_accessibility_shortcut_1_title)
        Automation.Type.ACCESSIBILITY_SHORTCUT_2 -> getString(R.string.diy_create_accessibility_shortcut_2_title)
        Automation.Type.ACCESSIBILITY_SHORTCUT_3 -> getString(R.string.diy_create_accessibility_shortcut_3_title)
        Automation.Type.PIXEL_SEARCHBAR -> getString(R.string.diy_create_pixel_searchbar_title)
    }

    private fun onOff(enabled: Boolean) = if (enabled) "on" else "off"

    private fun done(message: String) = AppFunctionResult(success = true, message = message)

    private fun failed(message: String) = AppFunctionResult(success = false, message = message)

    private companion object {
        const val DOZE_ALWAYS_ON = "doze_always_on"
        val AOD_MODES = listOf("Off", "Dynamic", "On")
        val CLOCK_STYLES = listOf("DEFAULT", "SMALL")
    }
}
