/*
 * The user-service registry as a server drives it: one connection per tag, its binder handed to a
 * listener that comes later, a new bind that replaces it (the old one's late binder is dropped),
 * and close, which tells every user the service died and refuses later binds.
 */
package eu.velrerio.porter.sdk

import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PorterServiceConnectionsTest {

    private class Listener : UserServiceListener {
        val services = mutableListOf<IBinder>()
        var dead = false

        override fun connected(service: IBinder) {
            services += service
        }

        override fun died() {
            dead = true
        }
    }

    @Test
    fun bindsByTagDeliversLateReplacesAndCloses() {
        val registry = PorterServiceConnections()
        val v1 = UserServiceArgs(ComponentName("com.example", "com.example.Shell"), tag = "shell")
        val first = registry.register(v1, null)!!.connection
        val early = Binder()
        first.connected(early) // the server's answer, before anyone listens

        val late = Listener()
        val again = registry.register(v1, late)!!
        assertSame(first, again.connection)
        assertTrue(again.inserted)
        assertEquals(listOf(early), late.services)

        registry.retire(first) // a new bind replaces it
        val next = Listener()
        val second = registry.register(v1.copy(version = 2), next)!!.connection
        assertNotSame(first, second)
        val fresh = Binder()
        second.connected(fresh)
        first.connected(Binder()) // the replaced service's late binder is dropped
        assertEquals(listOf(fresh), next.services)
        assertEquals(listOf<IBinder>(early), late.services)

        assertEquals(listOf(second), registry.close())
        assertTrue(next.dead)
        assertNull(registry.register(v1, Listener()))
    }
}
