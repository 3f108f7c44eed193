/*
 * Stands in for AppFunctionInvalidArgumentException of the androidx.appfunctions library, which no
 * registry serves here: a parameter of the request is missing or can't be read as the type the
 * function declares.
 */
package androidx.appfunctions

class AppFunctionInvalidArgumentException(message: String?) : AppFunctionException(message)
