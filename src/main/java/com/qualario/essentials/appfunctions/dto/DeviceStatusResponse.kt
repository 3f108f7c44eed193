/*
 * The device's state as getDeviceStatus reports it to an agent: the battery level (percent) and
 * whether it charges, the ringer mode (SOUND, VIBRATE or SILENT), and whether caffeinate, the
 * flashlight, the always-on display and notification lighting are on.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class DeviceStatusResponse(
    val batteryLevel: Int,
    val isCharging: Boolean,
    val soundMode: String,
    val isCaffeinateActive: Boolean,
    val isFlashlightOn: Boolean,
    val isAodEnabled: Boolean,
    val isNotificationLightingEnabled: Boolean,
)
