/*
 * The shared shell binding: many calls share one bind of the shell user service; after the
 * server stops the service and the caller forgets it, the next call binds again and gets the new
 * service. Porter's server is the Shizuku stand-in.
 */
package eu.velrerio.porter.sdk.extras

import android.content.ComponentName
import androidx.test.core.app.ApplicationProvider
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.PorterUserServiceCodec
import eu.velrerio.porter.sdk.UserServiceArgs
import eu.velrerio.porter.sdk.extras.internal.IPorterShellService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.shizuku.ShizukuServerStandIn

@OptIn(ExperimentalShellApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellBindingTest {

    /** The shell service, which the server creates. */
    class Shell : IPorterShellService.Stub()

    @Test
    fun bindsOnceForManyCallsAndAgainAfterForget() = runBlocking {
        val server = ShizukuServerStandIn(ApplicationProvider.getApplicationContext())
        val connection = PorterConnection(PorterBackend.PORTER, server)
        val args = UserServiceArgs(ComponentName("com.example", Shell::class.java.name))
        val binding = ShellBinding(args)

        val first = binding.service(connection)
        assertSame(first, binding.service(connection))
        assertSame(first, binding.service(connection))

        // the server stops the shell service
        server.removeUserService(null, PorterUserServiceCodec.encodeUserServiceRemoval(args, remove = true))
        binding.forget(first)
        val second = binding.service(connection)
        assertNotSame(first, second)
    }
}
