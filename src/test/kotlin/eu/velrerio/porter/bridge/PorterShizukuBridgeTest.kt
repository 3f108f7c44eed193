/*
 * The bridge on a Porter connection: it publishes a Shizuku service adapter to Shizuku's client,
 * a user service bound through Shizuku's client API is served by Porter, and when Shizuku's own
 * binder comes back the adapter is published again.
 */
package eu.velrerio.porter.bridge

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import eu.velrerio.porter.sdk.Porter
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.PorterUserServiceCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

@RunWith(RobolectricTestRunner::class)
class PorterShizukuBridgeTest {

    private val service = Binder()

    /** Porter's server: answers a bind in the porter: form with [service]. */
    private val porter = object : IShizukuService.Default() {
        override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
            if (PorterUserServiceCodec.decodeUserService(options) != null) conn.connected(service)
            return 0
        }
    }

    /** Shizuku's own server, as its client meets it: it answers the attach call. */
    private class ShizukuServer : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(ShizukuApiConstants.BINDER_DESCRIPTOR)
            IShizukuApplication.Stub.asInterface(data.readStrongBinder()).bindApplication(Bundle())
            reply?.writeNoException()
            return true
        }
    }

    @Test
    fun publishesAdapterServesUserServicesAndRepublishes() {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        Porter.connection.value = PorterConnection(PorterBackend.PORTER, porter)
        PorterShizukuBridge.start(scope)
        val adapter = PorterShizukuBridge.current
        assertNotNull(adapter)
        assertSame(adapter, Shizuku.getBinder())
        assertEquals(PackageManager.PERMISSION_GRANTED, Shizuku.checkSelfPermission())

        var bound: IBinder? = null
        val user = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                bound = binder
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        val args = Shizuku.UserServiceArgs(ComponentName("com.example", "com.example.Shell"))
            .processNameSuffix("shell")
        Shizuku.bindUserService(args, user)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(service, bound)

        Shizuku.onBinderReceived(ShizukuServer(), "com.example")
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(adapter, Shizuku.getBinder())

        scope.cancel()
        Porter.connection.value = null
        assertNull(Shizuku.getBinder())
        // Shizuku's client state is static: leave it ungranted and unbound for later tests.
        Shizuku.onBinderReceived(ShizukuServer(), "com.example")
        Shizuku.onBinderReceived(null, null)
    }
}
