/*
 * Maps an AutomationSummary to AppFunctionData and back, with one key per constructor property.
 * Both directions use the qualified name of AutomationSummary. The key strings written in
 * toAppFunctionData are the ones fromAppFunctionData reads, so renaming a key on only one side
 * breaks the round trip.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

public class `$AutomationSummaryFactory` : AppFunctionSerializableFactory<AutomationSummary> {

    override fun getAppFunctionDataBuilder(qualifiedName: String): AppFunctionData.Builder =
        super.getAppFunctionDataBuilder(qualifiedName)

    override fun getAppFunctionDataWithSpec(
        appFunctionData: AppFunctionData,
        qualifiedName: String,
    ): AppFunctionData = super.getAppFunctionDataWithSpec(appFunctionData, qualifiedName)

    override fun fromAppFunctionData(appFunctionData: AppFunctionData):
            com.qualario.essentials.appfunctions.dto.AutomationSummary {
        val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData,
            "com.qualario.essentials.appfunctions.dto.AutomationSummary")
        // Each read is wrapped in checkNotNull, so data that lacks any of the six keys makes the
        // whole conversion throw IllegalStateException instead of producing a partial summary.
        val id: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("id"))
        val title: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("title"))
        val type: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("type"))
        val isEnabled: Boolean = checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isEnabled"))
        val triggerOrStateDescription: String =
            checkNotNull(appFunctionDataWithSpec.getStringOrNull("triggerOrStateDescription"))
        val actionsCount: Int =
            checkNotNull(appFunctionDataWithSpec.getIntOrNull("actionsCount"))
        // Named arguments tie each value to its property, so the order of the reads above does not
        // matter.
        return AutomationSummary(id = id, title = title, type = type, isEnabled = isEnabled,
            triggerOrStateDescription = triggerOrStateDescription, actionsCount = actionsCount)
    }

    override fun toAppFunctionData(appFunctionSerializable: com.qualario.essentials.appfunctions.dto.AutomationSummary):
            AppFunctionData {
        val builder =
            getAppFunctionDataBuilder("com.qualario.essentials.appfunctions.dto.AutomationSummary")
        builder.setString("id", appFunctionSerializable.id)
        builder.setString("title", appFunctionSerializable.title)
        builder.setString("type", appFunctionSerializable.type)
        // isEnabled and actionsCount are written with setBoolean and setInt to match the typed
        // getters used when reading.
        builder.setBoolean("isEnabled", appFunctionSerializable.isEnabled)
        builder.setString("triggerOrStateDescription", appFunctionSerializable.triggerOrStateDescription)
        builder.setInt("actionsCount", appFunctionSerializable.actionsCount)
        return builder.build()
    }
}
