/*
 * The shared shell binding: many calls share one bind of the shell user service; after the
 * service dies and the caller forgets it, the next call binds again and gets the new service; a
 * refused bind fails its call, and the next call binds again.
 */
package eu.velrerio.porter.sdk.extras

import android.content.ComponentName
import android.os.Bundle
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.UserServiceArgs
import eu.velrerio.porter.sdk.extras.internal.IPorterShellService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalShellApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellBindingTest {

    /** Porter's server: answers each bind with a new shell service and keeps the connections. */
    private class Server : IShizukuService.Default() {
        val binds = mutableListOf<IShizukuServiceConnection>()
        var refusing = false

        override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
            if (refusing) throw SecurityException("not allowed")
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

    @Test
    fun aRefusedBindFailsTheCallAndTheNextCallBindsAgain() = runBlocking {
        val server = Server().apply { refusing = true }
        val connection = PorterConnection(PorterBackend.PORTER, server)
        val binding = ShellBinding(UserServiceArgs(ComponentName("com.example", "com.example.Shell")))

        val refused = withTimeoutOrNull(5_000) { runCatching { binding.service(connection) }.exceptionOrNull() }
        assertTrue(refused is SecurityException)
        server.refusing = false
        withTimeout(5_000) { binding.service(connection) }
        assertEquals(1, server.binds.size)
    }
}
