/*
 * Where the shell extras run their work: one process-wide scope, whose jobs fail alone (a failure
 * is logged, never thrown at the app), and the dispatcher for calls that block on the shell
 * service's binder.
 */
package eu.velrerio.porter.sdk.extras

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The scope and dispatcher of the shell extras. */
object ShellCalls {
    /** Lives as long as the process; a failed job is logged and leaves the others running. */
    val scope = CoroutineScope(
        SupervisorJob() + CoroutineExceptionHandler { _, error ->
            Log.w("ShellCalls", "Shell call failed", error)
        },
    )

    /** For calls that block on a binder. */
    val blocking: CoroutineDispatcher = Dispatchers.IO
}
