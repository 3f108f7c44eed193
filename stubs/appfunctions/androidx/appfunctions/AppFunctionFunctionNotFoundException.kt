/*
 * Stands in for AppFunctionFunctionNotFoundException of the androidx.appfunctions library, which
 * no registry serves here: the request names a function the app doesn't offer.
 */
package androidx.appfunctions

class AppFunctionFunctionNotFoundException(message: String?) : AppFunctionException(message)
