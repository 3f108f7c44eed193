/*
 * Stands in for AppFunctionInventory of the androidx.appfunctions library, which no registry
 * serves here: the functions an app offers, by id, each with how its parameters are read and its
 * result written. The dispatcher reads a request's parameters through it.
 */
package androidx.appfunctions.internal

interface AppFunctionInventory {
    val functionIdToMetadataMap: Map<String, AppFunctionMetadata>
}
