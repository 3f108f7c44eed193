/*
 * The conscious gate and the Duo overlay, through the connected accessibility service: a selected
 * app brings up the gate, a full hold lets it through and the gate comes back after the reappear
 * time; a playing media session's title, artwork and progress reach the overlay window and follow
 * its changes, and the overlay goes when playback stops.
 */
package com.qualario.essentials.a11y

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.ui.activities.ConsciousGateActivity
import com.qualario.essentials.viewmodels.MainViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Both tests write their settings before connecting the service, then drive it the way the system
 * would.
 */
@RunWith(RobolectricTestRunner::class)
class GateAndDuoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository(app)
    private var controller: ServiceController<ScreenOffAccessibilityService>? = null

    private fun connectService(): ScreenOffAccessibilityService {
        val built = Robolectric.buildService(ScreenOffAccessibilityService::class.java).create()
        controller = built
        // onServiceConnected is called by hand right after create, matching the system's order.
        return built.get().also { it.onServiceConnected() }
    }

    @After
    fun stopService() {
        controller?.destroy()
    }

    private fun ScreenOffAccessibilityService.appInFront(pkg: String) = onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
    )

    /**
     * Polls for up to 5 s of real time, idling the main looper and sleeping 10 ms between checks,
     * and fails once the deadline passes.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aSelectedAppShowsTheGateAFullHoldLetsItThroughAndTheGateReturnsAfterTheReappearTime() {
        settings.putBoolean(MainViewModel.KEY_CONSCIOUS_GATE_ENABLED, true)
        settings.saveConsciousGateSelectedApps(listOf(AppSelection("com.example.video", true)))
        // The delay is 3 and the reappear time 5. The assertions below show these act as a 3 s
        // hold and a 5 min reappear.
        settings.putInt(SettingsRepository.KEY_CONSCIOUS_GATE_DELAY, 3)
        settings.putInt(SettingsRepository.KEY_CONSCIOUS_GATE_REAPPEAR, 5)
        val service = connectService()

        service.appInFront("com.example.mail")
        // A non-selected app starts nothing. nextStartedActivity also empties the queue, so the
        // next read sees only the gate.
        assertNull(shadowOf(app).nextStartedActivity)
        service.appInFront("com.example.video")
        val gate = shadowOf(app).nextStartedActivity
        assertEquals(ConsciousGateActivity::class.java.name, gate.component?.className)

        ActivityScenario.launch<ConsciousGateActivity>(gate).use { scenario ->
            val hold = compose.onNodeWithText(app.getString(R.string.conscious_gate_hold_to_continue, 3))
            // With auto-advance off, the Compose clock moves only by the explicit advances below,
            // which makes hold lengths exact.
            compose.mainClock.autoAdvance = false
            hold.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(1_000)
            hold.performTouchInput { up() }
            compose.mainClock.advanceTimeBy(500)
            // A 1 s hold followed by a release is shorter than the 3 s delay, so the gate stays
            // resumed.
            assertEquals(Lifecycle.State.RESUMED, scenario.state)

            hold.performTouchInput { down(center) }
            // Holding for 3.5 s passes the 3 s delay and the gate finishes.
            compose.mainClock.advanceTimeBy(3_500)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }

        // No new window event is sent, so whatever brings the gate back must be scheduled by the
        // service itself: nothing at 4 min, the gate again by 5 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(ConsciousGateActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun thePlayingSessionsTitleArtworkAndProgressReachTheDuoOverlayAndFollowItsChanges() {
        settings.putBoolean(MainViewModel.KEY_DUO_ENABLED, true)
        val session = MediaSession(app, "player")
        val media = session.controller
        val art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The controller is fully set up and registered with MediaSessionManager before the
        // service connects, so the overlay is shown from the connection onward.
        shadowOf(media).setPackageName("com.example.music")
        shadowOf(media).setPlaybackState(
            PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 30_000, 1f).build()
        )
        shadowOf(media).setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "First song")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, art)
                .build()
        )
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(media)
        val service = connectService()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))

        // The overlay's children are read by position: 0 artwork, 1 title, 2 progress bar with the
        // duration as its max.
        val overlay = windows.views.single() as LinearLayout
        assertEquals("First song", (overlay.getChildAt(1) as TextView).text.toString())
        assertEquals(200_000, (overlay.getChildAt(2) as ProgressBar).max)
        // The check is >= rather than equal because the position is playing at speed 1f and may
        // have moved on from 30,000 ms.
        assertTrue((overlay.getChildAt(2) as ProgressBar).progress >= 30_000)
        // The artwork is awaited because the drawable arrives later than the title and progress.
        awaitUntil { (overlay.getChildAt(0) as ImageView).drawable != null }

        val next = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Second song")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 100_000)
            .build()
        // The stored metadata is replaced and the callback fired, so the service sees the change
        // whether it reads the controller or uses the callback's value.
        shadowOf(media).setMetadata(next)
        shadowOf(media).executeOnMetadataChanged(next)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Second song", (overlay.getChildAt(1) as TextView).text.toString())
        assertEquals(100_000, (overlay.getChildAt(2) as ProgressBar).max)

        val paused = PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 40_000, 0f).build()
        shadowOf(media).setPlaybackState(paused)
        shadowOf(media).executeOnPlaybackStateChanged(paused)
        shadowOf(Looper.getMainLooper()).idle()
        // A paused state makes the overlay window go away completely.
        assertTrue(windows.views.isEmpty())
        session.release()
    }
}
