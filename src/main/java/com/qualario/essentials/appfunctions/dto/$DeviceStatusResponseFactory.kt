/*
 * Packs a DeviceStatusResponse into AppFunctionData and unpacks it again, using one key per
 * property: an Int battery level, a String sound mode and five Booleans. Writing goes through a
 * builder for the type's qualified name, and reading goes through the spec-aware view of the
 * input. Both sides must use the same key strings.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

public class `$DeviceStatusResponseFactory` : AppFunctionSerializableFactory<DeviceStatusResponse>
    {

    override fun getAppFunctionDataBuilder(qualifiedName: String): AppFunctionData.Builder =
        super.getAppFunctionDataBuilder(qualifiedName)

    override fun getAppFunctionDataWithSpec(
        appFunctionData: AppFunctionData,
        qualifiedName: String,
    ): AppFunctionData = super.getAppFunctionDataWithSpec(appFunctionData, qualifiedName)

    override fun fromAppFunctionData(appFunctionData: AppFunctionData):
            com.qualario.essentials.appfunctions.dto.DeviceStatusResponse {
        val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData,
            "com.qualario.essentials.appfunctions.dto.DeviceStatusResponse")
        // batteryLevel is copied as an Int with no range check, so whatever the sender stored,
        // such as 85, comes back unchanged. A missing key makes checkNotNull throw
        // IllegalStateException.
        val batteryLevel: Int = checkNotNull(appFunctionDataWithSpec.getIntOrNull("batteryLevel"))
        val isCharging: Boolean = checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isCharging"))
        // soundMode travels as a plain String, so this conversion does not enforce which values it
        // may hold.
        val soundMode: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("soundMode"))
        val isCaffeinateActive: Boolean =
            checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isCaffeinateActive"))
        val isFlashlightOn: Boolean =
            checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isFlashlightOn"))
        // Each Boolean flag is required. A stored false passes, and only a missing or null key
        // fails checkNotNull.
        val isAodEnabled: Boolean = checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isAodEnabled"))
        val isNotificationLightingEnabled: Boolean =
            checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isNotificationLightingEnabled"))
        // Named arguments bind each read value to its property, so the order of the reads above
        // can change freely.
        return DeviceStatusResponse(batteryLevel = batteryLevel, isCharging = isCharging,
            soundMode = soundMode, isCaffeinateActive = isCaffeinateActive, isFlashlightOn =
            isFlashlightOn, isAodEnabled = isAodEnabled, isNotificationLightingEnabled =
            isNotificationLightingEnabled)
    }

    override fun toAppFunctionData(appFunctionSerializable: com.qualario.essentials.appfunctions.dto.DeviceStatusResponse):
            AppFunctionData {
        val builder =
            getAppFunctionDataBuilder("com.qualario.essentials.appfunctions.dto.DeviceStatusResponse")
        builder.setInt("batteryLevel", appFunctionSerializable.batteryLevel)
        builder.setBoolean("isCharging", appFunctionSerializable.isCharging)
        builder.setString("soundMode", appFunctionSerializable.soundMode)
        builder.setBoolean("isCaffeinateActive", appFunctionSerializable.isCaffeinateActive)
        builder.setBoolean("isFlashlightOn", appFunctionSerializable.isFlashlightOn)
        builder.setBoolean("isAodEnabled", appFunctionSerializable.isAodEnabled)
        builder.setBoolean("isNotificationLightingEnabled",
            appFunctionSerializable.isNotificationLightingEnabled)
        return builder.build()
    }
}
