/*
 * Island content from other apps, with the example provider (SampleIslandProvider) bound the way
 * the system binds it: Robolectric's service binding hands its binder to the host. Discovery and
 * pairing run through the island's settings page; the items, their limits, per-provider options,
 * brief cards and the live surface run through the real coordinator with RemoteProvidersPlugin.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.Process
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.service.IslandCoordinator
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.island.ui.IslandRoot
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.island.sample.SampleIslandProvider
import com.qualario.island.sdk.HostGrantStore
import com.qualario.island.sdk.IslandIdentity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandProvidersJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository(app)
    private val pkg = app.packageName
    private val component = ComponentName(app, SampleIslandProvider::class.java)
    private var coordinator: IslandCoordinator? = null
    private val key = "$pkg:sample"

    @Before
    fun bindExampleProvider() {
        val provider = Robolectric.buildService(SampleIslandProvider::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, provider.onBind(Intent()))
        // The system's part: the calling uid's package and the app's signing certificate.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), pkg)
        sign("0a0b0c")
    }

    @After
    fun stop() {
        coordinator?.stop()
        ScreenOffAccessibilityService.foregroundApp.value = null
    }

    private fun sign(hex: String) {
        val info = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature(hex)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg).signingInfo = info
    }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Runs the main looper (binder callbacks, coroutines) until [done], for up to 5 s. */
    private fun until(done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            idle(20)
            Thread.sleep(5)
        }
        assertTrue("condition not reached", done())
    }

    /** Pairs the example provider as the pairing sheet does, then runs the island with the plugin. */
    private fun pairedIsland(): IslandCoordinator {
        HostGrantStore(app).grant(pkg, IslandIdentity.fingerprint(app, pkg)!!)
        assertTrue(ProviderTrustStore(settings).enable(app, pkg))
        val c = IslandCoordinator(app, listOf(RemoteProvidersPlugin()))
        coordinator = c
        compose.setContent {
            EssentialsTheme {
                val state by c.state.collectAsState()
                IslandRoot(state, IslandLayoutSpec(), c)
            }
        }
        compose.runOnIdle { c.start() }
        until { key in c.state.value.items }
        return c
    }

    @Test
    fun pairedProviderItemShowsAndItsCardActionReachesTheProvider() {
        val c = pairedIsland()
        assertEquals(IslandStage.Compact, c.state.value.stage)
        compose.onNodeWithText("0").assertExists()

        // The card opens; its tap is the provider's callback, which answers with a new line.
        compose.runOnIdle { c.onTap(key) }
        idle()
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        idle(1000)
        compose.runOnIdle { c.onTap(key) }
        until { compose.onAllNodesWithTextExists("Pinged 1×") }
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
