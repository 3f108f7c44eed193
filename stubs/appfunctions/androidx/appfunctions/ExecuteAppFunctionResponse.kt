/*
 * Stands in for ExecuteAppFunctionResponse of the androidx.appfunctions library, which no registry
 * serves here: the answer to a request, either the function's return value or the error that
 * stopped it.
 */
package androidx.appfunctions

sealed class ExecuteAppFunctionResponse {
    /** The function ran; its result is stored in [returnValue] under [PROPERTY_RETURN_VALUE]. */
    class Success(val returnValue: AppFunctionData) : ExecuteAppFunctionResponse() {
        companion object {
            const val PROPERTY_RETURN_VALUE = "returnValue"
        }
    }

    class Error(val error: AppFunctionException) : ExecuteAppFunctionResponse()
}
