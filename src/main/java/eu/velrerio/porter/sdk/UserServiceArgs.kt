/*
 * Describes one user service: the service class that the server starts in its privileged process
 * and the options it starts it with. Two args name the same service when their tag matches, or,
 * without a tag, their component class; the codecs copy every field into request bundles.
 */
package eu.velrerio.porter.sdk

import android.content.ComponentName

/**
 * A user service to bind.
 *
 * @property tag names the service among others of the same class; null names it by its class.
 * @property version the service's version code.
 * @property daemon a daemon keeps running after its last user leaves; any other service stops.
 * @property processNameSuffix appended to the name of the process the service runs in.
 */
data class UserServiceArgs(
    val componentName: ComponentName,
    val tag: String? = null,
    val debuggable: Boolean = false,
    val version: Int = 0,
    val daemon: Boolean = true,
    val processNameSuffix: String? = null,
)
