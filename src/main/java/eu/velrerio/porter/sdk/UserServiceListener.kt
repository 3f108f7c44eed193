/*
 * The callback through which a PorterServiceConnection hands its user service to one user: the
 * binder each time the server delivers it (at once, for a user added after it came), and the
 * service's death, after which that user hears nothing more.
 */
package eu.velrerio.porter.sdk

import android.os.IBinder

/** One user of a [PorterServiceConnection]. */
internal interface UserServiceListener {
    /** The user service is up; [service] is its binder. */
    fun connected(service: IBinder)

    /** The user service died, or the connection to its server closed. */
    fun died()
}
