/*
 * Part of the stand-in for the androidx.appfunctions library (no registry serves it here): the
 * types a function's parameters and results may have, each reading its value from AppFunctionData
 * and writing it to a builder. Serializable types and lists of them go through their factories.
 * A read answers null when the key is missing or holds another type.
 */
package androidx.appfunctions.internal

import androidx.appfunctions.AppFunctionData

sealed interface AppFunctionValueType {
    fun read(data: AppFunctionData, key: String): Any?

    fun write(builder: AppFunctionData.Builder, key: String, value: Any)

    data object BooleanValue : AppFunctionValueType {
        override fun read(data: AppFunctionData, key: String): Any? = data.getBooleanOrNull(key)

        override fun write(builder: AppFunctionData.Builder, key: String, value: Any) {
            builder.setBoolean(key, value as Boolean)
        }
    }

    data object IntValue : AppFunctionValueType {
        override fun read(data: AppFunctionData, key: String): Any? = data.getIntOrNull(key)

        override fun write(builder: AppFunctionData.Builder, key: String, value: Any) {
            builder.setInt(key, value as Int)
        }
    }

    data object StringValue : AppFunctionValueType {
        override fun read(data: AppFunctionData, key: String): Any? = data.getStringOrNull(key)

        override fun write(builder: AppFunctionData.Builder, key: String, value: Any) {
            builder.setString(key, value as String)
        }
    }

    /** One @AppFunctionSerializable value, converted by [factory]. */
    class ObjectValue<T : Any>(private val factory: AppFunctionSerializableFactory<T>) : AppFunctionValueType {
        override fun read(data: AppFunctionData, key: String): Any? =
            data.getAppFunctionData(key)?.let(factory::fromAppFunctionData)

        @Suppress("UNCHECKED_CAST")
        override fun write(builder: AppFunctionData.Builder, key: String, value: Any) {
            builder.setAppFunctionData(key, factory.toAppFunctionData(value as T))
        }
    }

    /** A list of @AppFunctionSerializable values, each converted by [factory]. */
    class ListValue<T : Any>(private val factory: AppFunctionSerializableFactory<T>) : AppFunctionValueType {
        override fun read(data: AppFunctionData, key: String): Any? =
            data.getAppFunctionDataList(key)?.map(factory::fromAppFunctionData)

        @Suppress("UNCHECKED_CAST")
        override fun write(builder: AppFunctionData.Builder, key: String, value: Any) {
            builder.setAppFunctionDataList(key, (value as List<T>).map(factory::toAppFunctionData))
        }
    }
}
