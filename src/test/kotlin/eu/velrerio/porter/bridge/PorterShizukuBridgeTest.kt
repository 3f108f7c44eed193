/*
 * The bridge on a Porter connection: it publishes a Shizuku service adapter to Shizuku's client,
 * a user service bound through Shizuku's client API is served by Porter, and when Shizuku's own
 * binder comes back the adapter is published again.
 */
package eu.velrerio.porter.bridge

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.velrerio.porter.sdk.Porter
import eu.velrerio.porter.sdk.PorterBackend
import eu.velrerio.porter.sdk.PorterConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

@RunWith(RobolectricTestRunner::class)
class PorterShizukuBridgeTest {

    /** The user service that the server creates. */
    class Shell : Binder()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun publishesAdapterServesUserServicesAndRepublishes() {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        Porter.connection.value = PorterConnection(PorterBackend.PORTER, ShizukuServerStandIn(context))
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
        val args = Shizuku.UserServiceArgs(ComponentName(context, Shell::class.java))
            .processNameSuffix("shell")
        Shizuku.bindUserService(args, user)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bound is Shell)

        Shizuku.onBinderReceived(ShizukuServerStandIn(context), context.packageName)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(adapter, Shizuku.getBinder())

        scope.cancel()
        Porter.connection.value = null
        assertNull(Shizuku.getBinder())
        // Shizuku's client state is static: leave it ungranted and unbound for later tests.
        Shizuku.onBinderReceived(ShizukuServerStandIn(context, granted = false), context.packageName)
        Shizuku.onBinderReceived(null, null)
    }
}
