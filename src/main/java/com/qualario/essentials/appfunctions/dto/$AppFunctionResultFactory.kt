/*
 * Converts an AppFunctionResult to AppFunctionData and back, using the keys "success" and
 * "message". toAppFunctionData writes both fields through a builder obtained for the type's
 * qualified name. fromAppFunctionData reads them back by the same keys, so both methods must agree
 * on the key names and the qualified-name string.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

public class `$AppFunctionResultFactory` : AppFunctionSerializableFactory<AppFunctionResult> {

    override fun getAppFunctionDataBuilder(qualifiedName: String): AppFunctionData.Builder =
        super.getAppFunctionDataBuilder(qualifiedName)

    override fun getAppFunctionDataWithSpec(
        appFunctionData: AppFunctionData,
        qualifiedName: String,
    ): AppFunctionData = super.getAppFunctionDataWithSpec(appFunctionData, qualifiedName)

    override fun fromAppFunctionData(appFunctionData: AppFunctionData):
            AppFunctionResult {
        // The spec-aware view is taken first, and every read below goes through it rather than
        // through the raw input.
        val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData,
            "com.qualario.essentials.appfunctions.dto.AppFunctionResult")
        // checkNotNull throws IllegalStateException when a key is missing or null, so both fields
        // must be present on input.
        val success: Boolean = checkNotNull(appFunctionDataWithSpec.getBooleanOrNull("success"))
        val message: String = checkNotNull(appFunctionDataWithSpec.getStringOrNull("message"))
        return AppFunctionResult(success = success, message = message)
    }

    override fun toAppFunctionData(appFunctionSerializable: AppFunctionResult): AppFunctionData {
        val builder =
            getAppFunctionDataBuilder("com.qualario.essentials.appfunctions.dto.AppFunctionResult")
        builder.setBoolean("success", appFunctionSerializable.success)
        builder.setString("message", appFunctionSerializable.message)
        return builder.build()
    }
}
