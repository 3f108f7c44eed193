/*
 * Converts a FreezeTagSummary to and from AppFunctionData with four keys: id, name, appCount and
 * isFrozen. toAppFunctionData writes them through a builder for the type's qualified name.
 * fromAppFunctionData reads the same keys back from the spec-aware view, so the keys must match on
 * both sides.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

public class `$FreezeTagSummaryFactory` : AppFunctionSerializableFactory<FreezeTagSummary> {

    override fun getAppFunctionDataBuilder(qualifiedName: String): AppFunctionData.Builder =
        super.getAppFunctionDataBuilder(qualifiedName)

    override fun getAppFunctionDataWithSpec(
        appFunctionData: AppFunctionData,
        qualifiedName: String,
    ): AppFunctionData = super.getAppFunctionDataWithSpec(appFunctionData, qualifiedName)

    override fun fromAppFunctionData(appFunctionData: AppFunctionData):
            com.qualario.essentials.appfunctions.dto.FreezeTagSummary {
        val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData,
            "com.qualario.essentials.appfunctions.dto.FreezeTagSummary")
        // Every field is required. A missing key makes checkNotNull throw IllegalStateException,
        // so no FreezeTagSummary is ever built from partial data.
        val id: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("id"))
        val name: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("name"))
        val appCount: Int = checkNotNull(appFunctionDataWithSpec.getIntOrNull("appCount"))
        val isFrozen: Boolean = checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("isFrozen"))
        return FreezeTagSummary(id = id, name = name, appCount = appCount, isFrozen =
            isFrozen)
    }

    override fun toAppFunctionData(appFunctionSerializable: com.qualario.essentials.appfunctions.dto.FreezeTagSummary):
            AppFunctionData {
        val builder =
            getAppFunctionDataBuilder("com.qualario.essentials.appfunctions.dto.FreezeTagSummary")
        builder.setString("id", appFunctionSerializable.id)
        builder.setString("name", appFunctionSerializable.name)
        // appCount is written with setInt, matching getIntOrNull on the read side, so a tag with 3
        // apps round-trips as 3.
        builder.setInt("appCount", appFunctionSerializable.appCount)
        builder.setBoolean("isFrozen", appFunctionSerializable.isFrozen)
        return builder.build()
    }
}
