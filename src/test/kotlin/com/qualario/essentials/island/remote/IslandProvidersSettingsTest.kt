/*
 * The island settings page's provider list, opened as the app opens it (FeatureSettingsActivity
 * for the Island feature), with the example provider bound through Robolectric's service binding:
 * discovery with the settings button, pairing through the sheet (the provider's grant, the pinned
 * identity), switching off, a changed signature, and the companion app's row.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.island.sample.SampleIslandProvider
import com.qualario.island.sdk.HostGrantStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class IslandProvidersSettingsTest {
    /**
     * The rule starts no activity of its own; each test launches FeatureSettingsActivity through
     * ActivityScenario, and the rule finds that activity's Compose content to query and click.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pkg = app.packageName
    /**
     * A trust store of the test's own, over a SettingsRepository on the same application context;
     * the assertions read through it what the settings screen recorded while pairing, switching
     * and choosing options.
     */
    private val trust = ProviderTrustStore(SettingsRepository(app))

    @Before
    fun bindExampleProvider() {
        // Clears AndroidViewModelFactory's private static _instance by reflection, so this test's
        // activity gets a factory built on this test's Application rather than one kept from an
        // earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Creates the example provider as a Robolectric service and registers its onBind binder
        // for its component, so a bindService to that component from the settings screen is handed
        // this binder.
        val provider = Robolectric.buildService(SampleIslandProvider::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SampleIslandProvider::class.java), provider.onBind(Intent())
        )
        // The host and the example provider share one package here, so the test process's uid maps
        // to pkg, and pkg is the provider's package in every lookup below.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), pkg)
        // Starts each test with the certificate "0a0b0c"; the pairing test later re-signs with
        // "ffee" to give the same package a different identity.
        sign(app, "0a0b0c")
    }

    /**
     * The "feature" extra with the value "Island" picks the page that FeatureSettingsActivity
     * opens.
     */
    private fun openIsland(): ActivityScenario<FeatureSettingsActivity> =
        ActivityScenario.launch(Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Island"))

    /** Runs the main looper and the pairing's binder thread until [done], for up to 5 s. */
    private fun until(done: () -> Boolean) {
        // 250 rounds of 20 ms of main-looper time make the 5 s; each round checks the condition
        // first, so a condition already met returns at once.
        repeat(250) {
            if (done()) return
            // Robolectric's main looper is paused, so its clock only moves here; this runs
            // whatever falls due within the next 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            // The real sleep gives work on other threads wall-clock time, which idling the main
            // looper alone does not give it.
            Thread.sleep(5)
        }
        // Reached only when all rounds pass without the condition, so a stalled pairing fails with
        // this message instead of hanging the test.
        assertTrue("condition not reached", done())
    }

    @Test
    fun providerIsListedWithItsDescriptionAndItsSettingsButtonOpensIt() {
        openIsland().use {
            compose.onNodeWithText("Example provider").assertExists()
            compose.onNodeWithText("Shows an example item with a line, a card and an action").assertExists()
            // Several nodes can carry the settings description; the last match is taken as the
            // provider row's button.
            compose.onAllNodes(hasContentDescription(app.getString(R.string.content_desc_settings))).onLast().performScrollTo().performClick()
            // No settings activity declared: the provider's launcher activity opens.
            val started = shadowOf(app).nextStartedActivity
            // The expected component is whatever the package manager reports as pkg's launch
            // activity, so the test follows the manifest and names no activity.
            assertEquals(app.packageManager.getLaunchIntentForPackage(pkg)!!.component, started.component)
        }
    }

    @Test
    fun switchingOnPairsAndPinsSwitchingOffRevokesAndAChangedSignatureIsNotTrusted() {
        openIsland().use {
            // Tapping an unpaired provider's row opens the pairing sheet, whose title carries the
            // provider's name.
            compose.onNodeWithText("Example provider").performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.island_provider_pair_title, "Example provider")).assertExists()
            compose.onNodeWithText(app.getString(R.string.island_provider_pair)).performClick()
            // The provider recorded this host's grant; the host pinned the provider's identity.
            until { trust.isEnabled(pkg) }
            assertTrue(HostGrantStore(app).isAuthorized(pkg))
            // The identity is checked against the certificate set in bindExampleProvider, which is
            // still the current one here.
            assertTrue(trust.isVerified(app, pkg))

            // A paired provider's row opens its options; launcher only is saved for the plugin to read.
            compose.onNodeWithText("Example provider").performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.island_launcher_only_title)).performClick()
            assertTrue(pkg in trust.launcherOnly())
            // Closes the options so the provider list and its switch are on screen again.
            Espresso.pressBack()
            // Its switch unpairs.
            compose.onNode(isToggleable() and hasAnyAncestor(hasText("Example provider"))).performScrollTo().performClick()
            // Revoking the grant travels to the provider like the pairing did, so the test polls
            // rather than reading the store at once.
            until { !HostGrantStore(app).isAuthorized(pkg) }
            assertFalse(trust.isEnabled(pkg))

            // Pairs a second time, so the certificate change below acts on a provider that was
            // paired under "0a0b0c".
            compose.onNodeWithText("Example provider").performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.island_provider_pair)).performClick()
            until { trust.isEnabled(pkg) }
            sign(app, "ffee")
            // isVerified is called before the grant store is read; the test expects both checks to
            // fail once the certificate differs from the pinned one.
            assertFalse(trust.isVerified(app, pkg))
            assertFalse(HostGrantStore(app).isAuthorized(pkg))
        }
    }

    @Test
    fun companionRowOpensTheInstallPageThenTheInstalledApp() {
        openIsland().use {
            // With the companion package not installed, the row opens an https page in an
            // ACTION_VIEW intent.
            compose.onNodeWithText(app.getString(R.string.app_overcast)).performScrollTo().performClick()
            val page = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals("https", page.data!!.scheme)

            val launcher = ComponentName(OvercastLink.PACKAGE, "${OvercastLink.PACKAGE}.Main")
            // Installs the companion package with an activity that filters MAIN/LAUNCHER, which
            // gives the package a launch intent, so the same row now starts that activity.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = OvercastLink.PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = OvercastLink.PACKAGE }
            })
            shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                launcher,
                android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
            compose.onNodeWithText(app.getString(R.string.app_overcast)).performScrollTo().performClick()
            assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        }
    }

    companion object {
        /** Gives the app (the example provider's package) a signing certificate. */
        fun sign(app: android.app.Application, hex: String) {
            // SigningInfo has no public constructor for tests, so Robolectric creates one, and its
            // shadow takes the signature built from the hex string.
            val info = Shadow.newInstanceOf(SigningInfo::class.java)
            Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature(hex)))
            // Writes into the PackageInfo that the shadow package manager keeps for the package,
            // so later package lookups for app.packageName return the new certificate.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
        }
    }
}
