/*
 * Stands in for AppFunctionSerializableFactory of the androidx.appfunctions library, which no
 * registry serves here: the converter between one @AppFunctionSerializable class and
 * AppFunctionData. Implementations write fields through getAppFunctionDataBuilder and read them
 * through getAppFunctionDataWithSpec, which refuses data that describes another type.
 */
package androidx.appfunctions.internal

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionInvalidArgumentException

interface AppFunctionSerializableFactory<T : Any> {
    fun fromAppFunctionData(appFunctionData: AppFunctionData): T

    fun toAppFunctionData(appFunctionSerializable: T): AppFunctionData

    fun getAppFunctionDataBuilder(qualifiedName: String): AppFunctionData.Builder =
        AppFunctionData.Builder(qualifiedName)

    /**
     * [appFunctionData] checked against the type [qualifiedName]: it is handed back when it
     * describes that type, else this throws AppFunctionInvalidArgumentException.
     */
    fun getAppFunctionDataWithSpec(appFunctionData: AppFunctionData, qualifiedName: String): AppFunctionData {
        if (appFunctionData.qualifiedName != qualifiedName) {
            throw AppFunctionInvalidArgumentException(
                "Expected $qualifiedName, got ${appFunctionData.qualifiedName.ifEmpty { "untyped data" }}"
            )
        }
        return appFunctionData
    }
}
