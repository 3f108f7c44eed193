/*
 * Part of the stand-in for the androidx.appfunctions library (no registry serves it here): one
 * function's signature, its parameters by name with their types, and the type of its result.
 */
package androidx.appfunctions.internal

class AppFunctionMetadata(
    val parameters: Map<String, AppFunctionValueType>,
    val response: AppFunctionValueType,
)
