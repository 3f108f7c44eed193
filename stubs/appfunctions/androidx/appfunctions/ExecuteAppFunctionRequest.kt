/*
 * Stands in for ExecuteAppFunctionRequest of the androidx.appfunctions library, which no registry
 * serves here: what an agent asks of an app, the function's id and its parameters, each parameter
 * under its name.
 */
package androidx.appfunctions

class ExecuteAppFunctionRequest(
    val functionIdentifier: String,
    val functionParameters: AppFunctionData,
)
