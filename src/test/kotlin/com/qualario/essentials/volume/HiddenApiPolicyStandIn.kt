/*
 * The runtime's hidden-API policy as the JVM has it: there is none, so HiddenApiBypass (which
 * works on ART's internals and can't load on the JVM) has nothing to lift and an exemption always
 * holds. A Robolectric shadow for the tests whose path asks for one.
 */
package com.qualario.essentials.volume

import org.lsposed.hiddenapibypass.HiddenApiBypass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HiddenApiBypass::class)
class HiddenApiPolicyStandIn {
    companion object {
        /** ART's runtime lookups, which have no counterpart on the JVM. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {}

        @JvmStatic
        @Implementation
        fun addHiddenApiExemptions(vararg prefixes: String): Boolean = true
    }
}
