/*
 * Turns the model's AutomationSuggestion into a draft automation for the editor. The type picks
 * the fields: a TRIGGER gets the named trigger (a schedule at hour:minute; Wi-Fi and Bluetooth for
 * any network or device), a STATE the named state (a time period from hour:minute to
 * endHour:endMinute), an APP the suggested apps. Each action name is an Action class name; an
 * action with settings takes the suggestion's values for them (sound mode, dim amount, freeze tag,
 * keyboard, the sometimes-essentials values, the apps to open or freeze). Names of triggers,
 * states and actions this app doesn't have are left out; the draft may then lack its trigger or
 * state, which the user picks in the editor.
 */
package com.qualario.essentials.domain.genai

import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.diy.Trigger

/** The actions this suggestion names and the app has, with the suggested settings. */
fun AutomationSuggestion.draftActions(): List<Action> = actionTypes.mapNotNull { name ->
    val type = runCatching { Class.forName(Action::class.java.name + "$" + name.trim()) }.getOrNull()
        ?.takeIf { Action::class.java.isAssignableFrom(it) } ?: return@mapNotNull null
    val template = runCatching { type.getField("INSTANCE").get(null) }.getOrNull()
        ?: runCatching { type.getConstructor().newInstance() }.getOrNull()
    when (template) {
        is Action.SoundMode -> soundMode?.let { mode ->
            Action.SoundModeType.entries.firstOrNull { it.name.equals(mode, ignoreCase = true) }?.let { template.copy(mode = it) }
        } ?: template
        is Action.DimWallpaper -> dimWallpaperAmount?.let { template.copy(dimAmount = it.coerceIn(0f, 1f)) } ?: template
        is Action.FreezeTag -> template.copy(mode = freezeTagMode ?: template.mode, tagIds = freezeTagIds)
        is Action.Keyboard -> template.copy(inputMethodId = keyboard)
        is Action.OpenApp -> selectedApps.firstOrNull()?.let { template.copy(packageName = it) } ?: template
        is Action.FreezeApps -> template.copy(packageNames = selectedApps)
        is Action.UnfreezeApps -> template.copy(packageNames = selectedApps)
        is Action.SometimesEssentials -> template.copy(
            changeNotificationLighting = notificationLightingEnabled != null,
            notificationLightingEnabled = notificationLightingEnabled ?: true,
            changeFlashlightPulse = flashlightPulseEnabled != null,
            flashlightPulseEnabled = flashlightPulseEnabled ?: true,
            changeSmartPixels = smartPixelsEnabled != null,
            smartPixelsEnabled = smartPixelsEnabled ?: true,
            changeAlwaysOnDisplay = alwaysOnDisplayMode != null,
            alwaysOnDisplayMode = alwaysOnDisplayMode ?: "On",
            changeEssentialsOnDisplay = essentialsOnDisplayMode != null,
            essentialsOnDisplayMode = essentialsOnDisplayMode ?: "On",
            changeLockScreenClock = lockScreenClockStyle != null,
            lockScreenClockStyle = lockScreenClockStyle ?: "DEFAULT"
        )
        is Action -> template
        else -> null
    }
}

/** The draft automation, or null when the suggestion names no action the app has. */
fun AutomationSuggestion.toDraftAutomation(): Automation? {
    val actions = draftActions().takeIf { it.isNotEmpty() } ?: return null
    return when (type.uppercase()) {
        "STATE" -> Automation(
            type = Automation.Type.STATE,
            state = when (stateType) {
                "TimePeriod" -> State.TimePeriod(hour ?: 0, minute ?: 0, endHour ?: 0, endMinute ?: 0)
                else -> null
            },
            entryActionList = actions
        )
        "APP" -> Automation(type = Automation.Type.APP, selectedApps = selectedApps, entryActionList = actions)
        else -> Automation(
            type = Automation.Type.TRIGGER,
            trigger = when (triggerType) {
                "Schedule" -> Trigger.Schedule(hour ?: 0, minute ?: 0)
                "ChargerConnected" -> Trigger.ChargerConnected
                "AndroidAutoConnected" -> Trigger.AndroidAutoConnected
                "AndroidAutoDisconnected" -> Trigger.AndroidAutoDisconnected
                "WifiConnected" -> Trigger.WifiConnected("")
                "WifiDisconnected" -> Trigger.WifiDisconnected("")
                "BluetoothConnected" -> Trigger.BluetoothConnected("", "")
                "BluetoothDisconnected" -> Trigger.BluetoothDisconnected("", "")
                else -> null
            },
            actionList = actions
        )
    }
}
