/*
 * The shared shell binding: many calls share one bind of the shell user service; after the
 * service dies and the caller forgets it, the next call binds again and gets the new service.
 */
package eu.velrerio.porter.sdk.extras

import android.content.ComponentName
import android.os.Bundle
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.UserServiceArgs
import eu.velrerio.porter.sdk.extras.internal.IPorterShellService
import kotlinx.coroutines.runBlocking
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalShellApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellBindingTest {

    /** Porter's server: answers each bind with a new shell service and keeps the connections. */
    private class Server : IShizukuService.Default() {
        val binds = mutableListOf<IShizukuServiceConnection>()

        override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
            binds += conn
            conn.connected(object : IPorterShellService.Stub() {})
            return 0
        }
    }

    @Test
    fun bindsOnceForManyCallsAndAgainAfterForget() = runBlocking {
        val server = Server()
        val connection = PorterConnection(PorterBackend.PORTER, server)
        val binding = ShellBinding(UserServiceArgs(ComponentName("com.example", "com.example.Shell")))

        val first = binding.service(connection)
        assertSame(first, binding.service(connection))
        assertSame(first, binding.service(connection))
        assertEquals(1, server.binds.size)

        server.binds.single().died() // the shell service dies
        binding.forget(first)
        val second = binding.service(connection)
        assertNotSame(first, second)
        assertEquals(2, server.binds.size)
    }
}
