/*
 * The SDK's entry point: the current connection to a privileged server, as a state flow that
 * starts empty. Whoever connects to the server (the app, or a test) sets its value; followers such
 * as PorterShizukuBridge see every change, and null when the connection is gone.
 */
package eu.velrerio.porter.sdk

import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the process's current [PorterConnection]. */
object Porter {
    /** The current connection, or null while there is none. */
    val connection = MutableStateFlow<PorterConnection?>(null)
}
