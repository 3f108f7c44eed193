/*
 * Island content from other apps, with the example provider (SampleIslandProvider) bound the way
 * the system binds it: Robolectric's service binding hands its binder to the host. Discovery and
 * pairing run through the island's settings page; the items, their limits, per-provider options,
 * brief cards and the live surface run through the real coordinator with RemoteProvidersPlugin.
 * (Discovery, pairing and the companion link: IslandProvidersSettingsTest.)
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.app.KeyguardManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import com.qualario.island.sdk.IslandSurfaceKey
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertFalse
import android.os.Process
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandPlugin
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.plugins.brief.BriefPlugin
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandProvidersJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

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
        IslandProvidersSettingsTest.sign(app, "0a0b0c")
    }

    @After
    fun stop() {
        coordinator?.stop()
        ScreenOffAccessibilityService.foregroundApp.value = null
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
    private fun pairedIsland(plugins: List<IslandPlugin> = listOf(RemoteProvidersPlugin())): IslandCoordinator {
        HostGrantStore(app).grant(pkg, IslandIdentity.fingerprint(app, pkg)!!)
        assertTrue(ProviderTrustStore(settings).enable(app, pkg))
        val c = IslandCoordinator(app, plugins)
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

    @Test
    fun aDeadBindingIsRetried() {
        val c = pairedIsland()
        val binding = shadowOf(app).boundServiceConnections.last()
        compose.runOnIdle { binding.onBindingDied(component) }
        idle()
        assertFalse(key in c.state.value.items)
        // Rebound after the first backoff step (2 s); the provider publishes again on attach.
        idle(2_100)
        until { key in c.state.value.items }
    }

    @Test
    fun hideWhenLockedAndLauncherOnlyTakeEffect() {
        val c = pairedIsland()
        val trust = ProviderTrustStore(settings)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        trust.setHideWhenLocked(pkg, true)
        keyguard.setKeyguardLocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertFalse(key in c.state.value.items)
        keyguard.setKeyguardLocked(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        assertTrue(key in c.state.value.items)

        // Launcher only: shown while the home app is in front, as the accessibility service sees it.
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "Home" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        trust.setLauncherOnly(pkg, true)
        idle()
        assertFalse(key in c.state.value.items)
        val a11y = Robolectric.buildService(ScreenOffAccessibilityService::class.java).create().get()
        fun front(app: String) = a11y.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = app }
        )
        front("com.example.home")
        idle()
        assertTrue(key in c.state.value.items)
        front("com.example.mail")
        idle()
        assertFalse(key in c.state.value.items)
    }

    @Test
    fun briefCardsThatTheProviderPublishesShowInTheBriefsOverview() {
        settings.putBoolean("island_brief_enabled", true)
        val c = pairedIsland(listOf(RemoteProvidersPlugin(), BriefPlugin()))
        until { RemoteBriefCards.all().isNotEmpty() }
        compose.runOnIdle { c.onTap("brief") }
        until { compose.onAllNodesWithTextExists("Example") }
        compose.onNodeWithText("Tap the card").assertExists()
        assertEquals(IslandSurfaceKey.brief("sample"), RemoteBriefCards.all().single().surfaceKey)
    }

    @Test
    fun openingTheCardRequestsTheProvidersSurfaceAndClosingReleasesIt() {
        val c = pairedIsland()
        fun surfaces(v: View): List<SurfaceView> =
            if (v is SurfaceView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { surfaces(g.getChildAt(it)) } }.orEmpty()
        val root = compose.activity.window.decorView
        compose.runOnIdle { c.onTap(key) }
        idle(500)
        // The card holds a SurfaceView in the window; attached, it asks its session for the surface.
        assertTrue(surfaces(root).single().isAttachedToWindow)
        compose.runOnIdle { c.onCollapse() }
        idle(500)
        assertTrue(surfaces(root).isEmpty())

        // Robolectric's window gives a SurfaceView no host token, so the rest of the path runs with
        // one that has a token: the session's request reaches the provider's onRequestSurface,
        // whose SurfaceControlViewHost package is embedded; release drops it.
        val connection = ProviderConnection(app, settings, ProviderDiscovery.find(app, pkg)!!, MainScope(), {}, {}, {})
        connection.connect()
        idle(100)
        val session = connection.surfaceSession("sample")!!
        val view = object : SurfaceView(compose.activity) {
            val token = Binder()
            override fun getHostToken(): IBinder = token
        }
        compose.runOnIdle { session.request(view, 300, 200) }
        until { session.hasSurface }
        session.release()
        assertFalse(session.hasSurface)
        connection.disconnect()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
