/*
 * The island's settings that change its drawing, with the real coordinator and IslandRoot: the
 * pulse shadow sheet's size (saved through the view model as the sheet saves it) is the shadow
 * that pulses behind the pill when the battery peeks on plugging in; a preview stage asked for by
 * the settings holds the island at that stage with its ring, and the screen's reset on leaving
 * (PreviewSettingsReset) gives the island its own stage back. Screenshots go to target/screenshots.
 */
package com.qualario.essentials.island

import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.plugins.timebattery.TimeBatteryPlugin
import com.qualario.essentials.island.service.IslandCoordinator
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.island.ui.IslandPulseShadowKey
import com.qualario.essentials.island.ui.IslandRoot
import com.qualario.essentials.ui.features.display.PreviewSettingsReset
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.viewmodels.MainViewModel
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode renders real pixels, which captureToImage and the semantics checks on the
 * pulse shadow need.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandPreviewTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository(app)
    private lateinit var coordinator: IslandCoordinator

    @After
    fun stop() = coordinator.stop()

    /**
     * Each call runs 10 ms of main-looper time and then waits for Compose to be idle.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        compose.waitForIdle()
    }

    private fun battery(status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)

    private fun island() {
        // The sticky discharging broadcast is sent before the coordinator starts, so the later
        // charging broadcast is a change.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING))
        coordinator = IslandCoordinator(app, listOf(TimeBatteryPlugin()))
        compose.setContent {
            EssentialsTheme {
                val state by coordinator.state.collectAsState()
                IslandRoot(state, IslandLayoutSpec(), coordinator)
            }
        }
        compose.runOnIdle { coordinator.start() }
        idle()
    }

    private fun screenshot(name: String) {
        val out = File("target/screenshots", "$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * This counts the nodes that carry the pulse-shadow semantics key, which is one per shadow
     * currently drawn; each node's value holds the size it uses.
     */
    private fun drawnShadows() =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(IslandPulseShadowKey)).fetchSemanticsNodes()

    @Test
    fun thePeekPulsesTheShadowWithTheSavedSize() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        island()
        // The size is saved after the island has started, so the running coordinator has to pick
        // up the change.
        MainViewModel(app).setIslandPulseShadowSize(0.9f)
        idle()

        // From here the Compose clock moves only through advanceTimeBy, so the test can look at
        // the pulse at 300 ms and again at 1,800 ms.
        compose.mainClock.autoAdvance = false
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING))
        idle()
        compose.mainClock.advanceTimeBy(300)
        assertEquals(IslandStage.Line, coordinator.state.value.stage)
        // single() checks that exactly one shadow is drawn, and that it carries the saved size of
        // 0.9.
        assertEquals(0.9f, drawnShadows().single().config[IslandPulseShadowKey].size)
        screenshot("IslandPulseShadow")

        // One pulse: gone once its duration is over.
        compose.mainClock.advanceTimeBy(1_500)
        assertTrue(drawnShadows().isEmpty())
    }

    @Test
    fun aCollapseDuringThePulseEndsIt() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        island()
        compose.mainClock.autoAdvance = false
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING))
        idle()
        compose.mainClock.advanceTimeBy(300)
        assertEquals(1, drawnShadows().size)
        // The collapse comes 300 ms into the pulse, and 100 ms later no shadow is drawn, well
        // before the pulse would have ended on its own.
        compose.runOnIdle { coordinator.onCollapse() }
        compose.mainClock.advanceTimeBy(100)
        assertTrue(drawnShadows().isEmpty())
    }

    @Test
    fun aPreviewStageHoldsTheIslandUntilTheScreenLeaves() {
        island()
        assertEquals(IslandStage.Compact, coordinator.state.value.stage)

        // The ring is switched on before the stage is asked for, and both are read while the
        // island runs.
        settings.setIslandPreviewRingEnabled(true)
        settings.setIslandPreviewStage("expanded")
        idle()
        // No item has a card here: the preview shows the sample card, ringed.
        assertEquals(IslandStage.Expanded, coordinator.state.value.stage)
        assertTrue(coordinator.state.value.previewRing)
        assertTrue(compose.onAllNodesWithText(app.getString(R.string.island_preview_sample_text)).fetchSemanticsNodes().isNotEmpty())
        screenshot("IslandPreview")

        // This disposes the reset the way the screen does on leaving, which should give the island
        // back its own Compact stage with no focus and no ring.
        PreviewSettingsReset(settings).dispose()
        idle()
        assertEquals(IslandStage.Compact, coordinator.state.value.stage)
        assertNull(coordinator.state.value.focusedKey)
        assertFalse(coordinator.state.value.previewRing)
    }
}
