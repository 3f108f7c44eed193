/*
 * The user-service codecs: each reads back the bind and removal bundles it writes, and refuses a
 * bundle in the other key form.
 */
package eu.velrerio.porter.sdk

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserServiceCodecTest {

    /**
     * Every option is set, so a round trip that lost any one of them would fail the equality
     * check.
     */
    private val args = UserServiceArgs(
        ComponentName("com.example", "com.example.Shell"),
        tag = "shell",
        debuggable = true,
        version = 7,
        daemon = false,
        processNameSuffix = "shell",
    )
    /**
     * What a removal bundle decodes to: only the component and the tag, with every other option
     * left at its default.
     */
    private val named = UserServiceArgs(args.componentName, tag = "shell")

    @Test
    fun encodesAndDecodesBothFormsAndRefusesTheOther() {
        // The two encodings differ in noCreate, yet both decode to args, so that flag is not part
        // of the decoded UserServiceArgs.
        val porter = PorterUserServiceCodec.encodeUserService(args, noCreate = true)
        val shizuku = ShizukuUserServiceCodec.encodeUserService(args, noCreate = false)

        assertEquals(args, PorterUserServiceCodec.decodeUserService(porter))
        assertEquals(args, ShizukuUserServiceCodec.decodeUserService(shizuku))
        val porterRemoval = PorterUserServiceCodec.encodeUserServiceRemoval(args, remove = true)
        val shizukuRemoval = ShizukuUserServiceCodec.encodeUserServiceRemoval(args, remove = true)
        // A removal keeps only the component and the tag, in both forms.
        assertEquals(named, PorterUserServiceCodec.decodeUserService(porterRemoval))
        assertEquals(named, ShizukuUserServiceCodec.decodeUserService(shizukuRemoval))
        // Each codec refuses the other's bind bundle, so a bundle decodes in one key form only.
        assertNull(PorterUserServiceCodec.decodeUserService(shizuku))
        assertNull(ShizukuUserServiceCodec.decodeUserService(porter))
    }
}
