/*
 * The Porter SDK as another app uses it, over the Shizuku stand-in (stubs/shizuku) on the
 * Robolectric device: the app's shell user service bound through a Porter connection with
 * ShellBinding, and a user service bound with Shizuku's client (Shizuku.bindUserService) that
 * PorterShizukuBridge serves from Porter. It prints the binder that came back from each. Run it
 * with README's Porter command; the test run leaves it out (its name doesn't end in Test).
 */
package eu.velrerio.porter

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.velrerio.porter.bridge.PorterShizukuBridge
import eu.velrerio.porter.sdk.Porter
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.UserServiceArgs
import eu.velrerio.porter.sdk.extras.ExperimentalShellApi
import eu.velrerio.porter.sdk.extras.ShellBinding
import eu.velrerio.porter.sdk.extras.internal.IPorterShellService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

@OptIn(ExperimentalShellApi::class)
@RunWith(RobolectricTestRunner::class)
class PorterExample {

    /** The app's user service, which the server creates from its class name. */
    class Shell : IPorterShellService.Stub()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val server = ShizukuServerStandIn(context)
        val component = ComponentName(context, Shell::class.java)

        // Through Porter: a connection to the server, and the shell service bound with ShellBinding.
        val connection = PorterConnection(PorterBackend.SHIZUKU, server)
        val shell = runBlocking { ShellBinding(UserServiceArgs(component)).service(connection) }
        println("ShellBinding: ${describe(shell.asBinder())}")

        // Through the bridge: Shizuku client code, served by a Porter connection.
        Porter.connection.value = PorterConnection(PorterBackend.PORTER, server)
        PorterShizukuBridge.start(CoroutineScope(Dispatchers.Unconfined))
        val args = Shizuku.UserServiceArgs(component).processNameSuffix("shell").tag("bridged")
        Shizuku.bindUserService(args, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) =
                println("Shizuku.bindUserService through PorterShizukuBridge: ${describe(service)}")

            override fun onServiceDisconnected(name: ComponentName) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun describe(binder: IBinder) = "${binder.interfaceDescriptor}, served by ${binder.javaClass.name}@" +
        Integer.toHexString(System.identityHashCode(binder))
}
