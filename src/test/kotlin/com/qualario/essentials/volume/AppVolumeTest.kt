/*
 * App volume as the user reaches it: the system volume panel shows while the feature is on, and
 * the accessibility service opens the sheet, which lists the music stream and each app that plays
 * (through Shizuku's binder to the audio service) with a slider each; a slider saves the app's
 * level and a tap on the app's icon mutes it.
 */
package com.qualario.essentials.volume

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Process
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.ui.activities.AppVolumeControlActivity
import com.qualario.essentials.utils.media.AppVolumeController
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Follows app volume from the volume panel to the saved levels under Robolectric. The test turns
 * the feature setting on, hands Shizuku a binder through onBinderReceived, installs
 * AudioServiceHost over AudioManager and fills the active playback list through playing. The
 * accessibility service then sees a system window titled Volume and starts
 * AppVolumeControlActivity, whose sheet has one slider for the music stream and one for each
 * playing app. After the test, tearDown stops AppVolumeController and then removes the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HiddenApiPolicyStandIn::class], instrumentedPackages = ["org.lsposed.hiddenapibypass"])
class AppVolumeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsRepository(app)
    private val audio = app.getSystemService(AudioManager::class.java)!!
    /**
     * Installed during the test and removed in tearDown.
     */
    private val host = AudioServiceHost(audio)

    @After
    fun tearDown() {
        AppVolumeController.stop()
        host.remove()
    }

    /** Robolectric's configurations, each handed to one app's uid as the audio service would. */
    private fun playing(vararg packages: String) {
        // One default AudioAttributes per package gives that many active configurations, which are
        // then paired with the packages in order.
        shadowOf(audio).setActivePlaybackConfigurationsFor(packages.map { AudioAttributes.Builder().build() })
        audio.activePlaybackConfigurations.zip(packages.toList()).forEachIndexed { i, (config, pkg) ->
            val uid = Process.myUid() / 100_000 * 100_000 + 10_100 + i
            // AudioPlaybackConfiguration offers no public setter for its client uid, so reflection
            // writes mClientUid, tying each player to one package.
            AudioPlaybackConfiguration::class.java.getDeclaredField("mClientUid").apply { isAccessible = true }.setInt(config, uid)
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
            })
            // Makes a lookup by uid return the package; the icon gives the row something to draw
            // and to tap.
            shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
            shadowOf(app.packageManager).setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        }
    }

    /**
     * Sliders are the nodes that carry a progress range.
     */
    private val sliders get() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

    @Test
    fun theVolumePanelOpensTheSheetWhosePlayersSaveTheirLevelsAndMute() {
        // The feature setting is turned on before the service receives any event.
        settings.putBoolean(MainViewModel.KEY_APP_VOLUME_ENABLED, true)
        val shizuku = ShizukuServerStandIn(app, true)
        Shizuku.onBinderReceived(shizuku, app.packageName)
        host.install()
        playing("org.music")

        val service = Robolectric.setupService(ScreenOffAccessibilityService::class.java)
        val panel = AccessibilityWindowInfo.obtain()
        shadowOf(panel).setType(AccessibilityWindowInfo.TYPE_SYSTEM)
        shadowOf(panel).setTitle("Volume")
        shadowOf(service).setWindows(listOf(panel))
        // The window-change event makes the service read its windows. The system window titled
        // Volume makes it start AppVolumeControlActivity.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(AppVolumeControlActivity::class.java.name, opened.component!!.className)

        // The started intent is launched through ActivityScenario with its flags cleared.
        ActivityScenario.launch<AppVolumeControlActivity>(Intent(opened).setFlags(0)).use {
            compose.waitUntil(5_000) { sliders.fetchSemanticsNodes().size == 2 } // the music stream and org.music
            // Every call that went through the Shizuku binder was made to IAudioService.
            assertTrue(shizuku.binderCalls.all { it.startsWith("android.media.IAudioService#") })

            playing("org.music", "org.podcasts")
            // dispatchChange reports the new player list, and a third slider appears for
            // org.podcasts.
            host.dispatchChange()
            compose.waitUntil(5_000) { sliders.fetchSemanticsNodes().size == 3 }

            // The stream slider comes first, then one per app in play order. Setting 0.5 on
            // org.music's slider saves that value as its level.
            sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            assertEquals(0.5f, settings.appVolumeLevels["org.music"])

            // The stream slider works in stream volume steps, so 3f sets STREAM_MUSIC to 3.
            sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
            assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

            // Tapping the app's icon mutes it, which saves a level of 0 for org.podcasts.
            compose.onAllNodes(hasClickAction()).onLast().performClick() // org.podcasts' icon, the last row
            assertEquals(0f, settings.appVolumeLevels["org.podcasts"])
        }
    }
}
