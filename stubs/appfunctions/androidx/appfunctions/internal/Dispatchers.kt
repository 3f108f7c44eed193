/*
 * Stands in for the coroutine dispatchers of the androidx.appfunctions library, which no registry
 * serves here: app functions start on the main thread, as the library runs them.
 */
package androidx.appfunctions.internal

import kotlinx.coroutines.CoroutineDispatcher

object Dispatchers {
    val main: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main
}
