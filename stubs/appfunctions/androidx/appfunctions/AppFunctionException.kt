/*
 * Stands in for AppFunctionException of the androidx.appfunctions library, which no registry
 * serves here: an error that a request answers with. Used as it is for a function that failed in
 * the app; its subclasses name an unknown function and bad parameters.
 */
package androidx.appfunctions

open class AppFunctionException(message: String?) : Exception(message)
