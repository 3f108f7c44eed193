/*
 * Feature help as a user reaches it on a feature's page (FeatureSettingsActivity): the help index
 * on the app's server (the web stand-in) gives the feature an image, which shows as a 3:4 card; a
 * tap opens it full screen, where a drag at rest size dismisses it and a drag that follows a pinch
 * zoom in the same gesture pans instead; shaking the phone opens the feature's help sheet.
 */
package com.qualario.essentials.help

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.HelpMediaRepository
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.http.WebStandIn

@RunWith(RobolectricTestRunner::class)
class FeatureHelpTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var web: WebStandIn

    @Before
    fun serveHelpIndex() {
        web = WebStandIn()
        web.page(
            HelpMediaRepository.INDEX_URL,
            """{"Flashlight": {"url": "https://releases.example/help/flashlight.png", "type": "image"}}""".toByteArray(),
            "application/json"
        )
    }

    @After
    fun stop() = web.close()

    private fun openFlashlightPage() = ActivityScenario.launch<FeatureSettingsActivity>(
        Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Flashlight")
    )

    /** The help card: the clickable node whose height is 4/3 of its width. */
    private fun helpCard(): SemanticsNodeInteraction {
        compose.waitUntil(5_000) { cardIndex() >= 0 }
        return compose.onAllNodes(hasClickAction())[cardIndex()]
    }

    private fun cardIndex() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst {
        it.size.width > 0 && kotlin.math.abs(it.size.height * 3f / it.size.width - 4f) < 0.05f
    }

    private fun dialogOpen() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun helpImageOpensFullScreenAndADragDismissesIt() {
        openFlashlightPage().use {
            helpCard().performClick()
            compose.waitUntil { dialogOpen() }
            compose.onNode(isDialog()).performTouchInput { swipeDown(startY = centerY, endY = bottom) }
            compose.waitUntil { !dialogOpen() }
        }
    }

    @Test
    fun aDragAfterAPinchPansInsteadOfClosing() {
        openFlashlightPage().use {
            helpCard().performClick()
            compose.waitUntil { dialogOpen() }
            // One gesture: two fingers spread (zoom in), one lifts, the other drags far down.
            compose.onNode(isDialog()).performTouchInput {
                down(0, center - Offset(20f, 0f))
                down(1, center + Offset(20f, 0f))
                repeat(5) {
                    moveBy(0, Offset(-40f, 0f))
                    moveBy(1, Offset(40f, 0f))
                }
                up(1)
                repeat(10) { moveBy(0, Offset(0f, height / 10f)) }
                up(0)
            }
            compose.waitForIdle()
            compose.onNode(isDialog()).assertExists()
        }
    }

    @Test
    fun shakingThePhoneOpensTheFeaturesHelp() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        openFlashlightPage().use {
            compose.waitForIdle()
            val description = app.getString(R.string.feat_flashlight_desc)
            val shown = compose.onAllNodesWithText(description).fetchSemanticsNodes().size
            repeat(3) {
                sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(30f, 0f, 9.8f)).build()
                )
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            }
            compose.waitUntil { compose.onAllNodesWithText(description).fetchSemanticsNodes().size > shown }
            compose.onAllNodesWithText(description).onFirst().assertExists()
        }
    }
}
