/*
 * What an agent gives createAutomation, in the terms of the app's automation suggestions: the type
 * (TRIGGER or STATE), the trigger or state by name (for example Schedule, ChargerConnected,
 * TimePeriod), one action by its class name (for example SoundMode, DimWallpaper, FreezeTag,
 * TurnOnFlashlight), the times (hour and minute of a schedule or of a period's start, endHour and
 * endMinute of its end) and the action's settings (sound mode, dim amount 0 to 1, freeze tag id
 * and mode Freeze or Unfreeze). Fields that don't apply are carried all the same and ignored.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class CreateAutomationParams(
    val title: String,
    val type: String,
    val triggerType: String,
    val stateType: String,
    val actionType: String,
    val hour: Int,
    val minute: Int,
    val endHour: Int,
    val endMinute: Int,
    val soundMode: String,
    val dimWallpaperAmount: Float,
    val freezeTagId: String,
    val freezeMode: String,
)
