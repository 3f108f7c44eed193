/*
 * Converts CreateAutomationParams to and from AppFunctionData, carrying thirteen properties as
 * strings, ints and one float. toAppFunctionData writes each property under a key equal to its
 * name, using a builder for the type's qualified name. fromAppFunctionData reads the properties
 * back through the spec-aware view and rebuilds the object with named arguments. Every key is
 * required in both directions, so an automation that uses only some fields still has to carry
 * values for all of them.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

public class `$CreateAutomationParamsFactory` : AppFunctionSerializableFactory<CreateAutomationParams>
    {

    override fun getAppFunctionDataBuilder(qualifiedName: String): AppFunctionData.Builder =
        super.getAppFunctionDataBuilder(qualifiedName)

    override fun getAppFunctionDataWithSpec(
        appFunctionData: AppFunctionData,
        qualifiedName: String,
    ): AppFunctionData = super.getAppFunctionDataWithSpec(appFunctionData, qualifiedName)

    override fun fromAppFunctionData(appFunctionData: AppFunctionData):
            com.qualario.essentials.appfunctions.dto.CreateAutomationParams {
        val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData,
            "com.qualario.essentials.appfunctions.dto.CreateAutomationParams")
        // All thirteen reads use checkNotNull. If a caller leaves out any key, even one such as
        // freezeMode, this method throws IllegalStateException instead of putting in a default.
        val title: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("title"))
        val type: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("type"))
        val triggerType: String =
            checkNotNull(appFunctionDataWithSpec.getStringOrNull("triggerType"))
        val stateType: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("stateType"))
        val actionType: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("actionType"))
        // Times are split into separate hour and minute ints. A start of 7:30 with an end of 22:00
        // arrives as hour 7, minute 30, endHour 22 and endMinute 0, and no range check happens
        // here.
        val hour: Int = checkNotNull(appFunctionDataWithSpec.getIntOrNull("hour"))
        val minute: Int = checkNotNull(appFunctionDataWithSpec.getIntOrNull("minute"))
        val endHour: Int = checkNotNull(appFunctionDataWithSpec.getIntOrNull("endHour"))
        val endMinute: Int = checkNotNull(appFunctionDataWithSpec.getIntOrNull("endMinute"))
        val soundMode: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("soundMode"))
        // dimWallpaperAmount is the only Float, so it needs getFloatOrNull to match the setFloat
        // call used when writing.
        val dimWallpaperAmount: Float =
            checkNotNull(appFunctionDataWithSpec.getFloatOrNull("dimWallpaperAmount"))
        val freezeTagId: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("freezeTagId"))
        val freezeMode: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("freezeMode"))
        return CreateAutomationParams(title = title, type = type, triggerType = triggerType,
            stateType = stateType, actionType = actionType, hour = hour, minute = minute,
            endHour = endHour, endMinute = endMinute, soundMode = soundMode,
            dimWallpaperAmount = dimWallpaperAmount, freezeTagId = freezeTagId, freezeMode =
            freezeMode)
    }

    override fun toAppFunctionData(appFunctionSerializable: com.qualario.essentials.appfunctions.dto.CreateAutomationParams):
            AppFunctionData {
        val builder =
            getAppFunctionDataBuilder("com.qualario.essentials.appfunctions.dto.CreateAutomationParams")
        // The key strings written here must stay identical to the ones read in
        // fromAppFunctionData, or the round trip fails on the missing key.
        builder.setString("title", appFunctionSerializable.title)
        builder.setString("type", appFunctionSerializable.type)
        builder.setString("triggerType", appFunctionSerializable.triggerType)
        builder.setString("stateType", appFunctionSerializable.stateType)
        builder.setString("actionType", appFunctionSerializable.actionType)
        builder.setInt("hour", appFunctionSerializable.hour)
        builder.setInt("minute", appFunctionSerializable.minute)
        builder.setInt("endHour", appFunctionSerializable.endHour)
        builder.setInt("endMinute", appFunctionSerializable.endMinute)
        builder.setString("soundMode", appFunctionSerializable.soundMode)
        builder.setFloat("dimWallpaperAmount", appFunctionSerializable.dimWallpaperAmount)
        builder.setString("freezeTagId", appFunctionSerializable.freezeTagId)
        builder.setString("freezeMode", appFunctionSerializable.freezeMode)
        return builder.build()
    }
}
