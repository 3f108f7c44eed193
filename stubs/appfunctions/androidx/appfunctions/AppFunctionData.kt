/*
 * Stands in for AppFunctionData of the androidx.appfunctions library, which no registry serves
 * here. It holds the values that travel between an agent and an app's functions: a function's
 * parameters, a serializable type's fields and a function's return value, each under a key. The
 * typed getters answer null when the key is missing or holds a value of another type. Values are
 * fixed once built; a Builder collects them. The qualified name says which serializable type the
 * values describe (empty for a function's parameters and return value).
 */
package androidx.appfunctions

class AppFunctionData private constructor(
    val qualifiedName: String,
    private val values: Map<String, Any>,
) {
    fun getBooleanOrNull(key: String): Boolean? = values[key] as? Boolean

    fun getIntOrNull(key: String): Int? = values[key] as? Int

    fun getFloatOrNull(key: String): Float? = values[key] as? Float

    fun getStringOrNull(key: String): String? = values[key] as? String

    /** The values of a serializable type stored under [key]. */
    fun getAppFunctionData(key: String): AppFunctionData? = values[key] as? AppFunctionData

    /** A list of serializable values stored under [key]. */
    fun getAppFunctionDataList(key: String): List<AppFunctionData>? =
        (values[key] as? List<*>)?.filterIsInstance<AppFunctionData>()

    /** Collects values for [qualifiedName]; a key set twice keeps the last value. */
    class Builder(private val qualifiedName: String = "") {
        private val values = LinkedHashMap<String, Any>()

        fun setBoolean(key: String, value: Boolean): Builder = apply { values[key] = value }

        fun setInt(key: String, value: Int): Builder = apply { values[key] = value }

        fun setFloat(key: String, value: Float): Builder = apply { values[key] = value }

        fun setString(key: String, value: String): Builder = apply { values[key] = value }

        fun setAppFunctionData(key: String, value: AppFunctionData): Builder = apply { values[key] = value }

        fun setAppFunctionDataList(key: String, value: List<AppFunctionData>): Builder =
            apply { values[key] = value.toList() }

        fun build(): AppFunctionData = AppFunctionData(qualifiedName, values.toMap())
    }
}
