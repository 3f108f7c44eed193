/*
 * The start as a user meets it: launching shows the tabs and the feature list, a feature's switch
 * survives a new activity, search finds a feature and opens it, the feature settings screen shows
 * the named feature, and the app's settings list the permission cards.
 */
package com.qualario.essentials.start

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.AppUpdatesActivity
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.SettingsActivity
import com.qualario.essentials.domain.registry.FeatureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pocketMode = context.getString(FeatureRegistry.find("Pocket mode")!!.titleRes)
    private val pocketSwitch = isToggleable() and hasAnySibling(hasText(pocketMode))

    private fun launchMain(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // the start-up effects run on Compose's clock; the splash screen waits for them
            compose.mainClock.advanceTimeBy(1_000)
        }

    private fun scrollFeatureListTo(title: String) =
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(title))

    @Test
    fun launchShowsTabsAndTheFeatureList() {
        launchMain().use { scenario ->
            scenario.onActivity { assertTrue(it.isAppReady) }
            compose.onNode(isSelectable() and hasText(context.getString(R.string.tab_essentials))).assertExists()
            compose.onNodeWithText(context.getString(R.string.feat_island_title)).assertExists()
            // the overflow menu opens the App updates screen
            compose.onNodeWithContentDescription(context.getString(R.string.label_settings)).performClick()
            compose.onNodeWithText(context.getString(R.string.tab_app_updates_title)).performClick()
            scenario.onActivity {
                assertEquals(AppUpdatesActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
            }
        }
    }

    @Test
    fun aFeatureSwitchSurvivesANewActivity() {
        launchMain().use {
            scrollFeatureListTo(pocketMode)
            compose.onNode(pocketSwitch, useUnmergedTree = true).performClick()
        }
        launchMain().use {
            scrollFeatureListTo(pocketMode)
            compose.onNode(pocketSwitch, useUnmergedTree = true).assertIsOn()
        }
    }

    @Test
    fun searchShowsTheFeatureAndOpensIt() {
        launchMain().use { scenario ->
            compose.onNode(hasSetTextAction()).performTextInput("pocket")
            compose.waitUntil(5_000) {
                compose.onAllNodes(hasText(pocketMode) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasText(pocketMode) and hasClickAction()).performClick()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(FeatureSettingsActivity::class.java.name, started.component!!.className)
                assertEquals("Pocket mode", started.getStringExtra("feature"))
            }
        }
    }

    @Test
    fun featureSettingsShowsTheNamedFeature() {
        val intent = Intent(context, FeatureSettingsActivity::class.java).putExtra("feature", "Pocket mode")
        ActivityScenario.launch<FeatureSettingsActivity>(intent).use {
            compose.onAllNodesWithText(pocketMode).onFirst().assertExists()
            compose.onNode(pocketSwitch, useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun settingsListThePermissionCards() {
        val intent = Intent(context, SettingsActivity::class.java).putExtra("expand_permissions", true)
        ActivityScenario.launch<SettingsActivity>(intent).use {
            compose.onNodeWithText(context.getString(R.string.perm_accessibility_title)).assertExists()
            compose.onNodeWithText(context.getString(R.string.setting_pitch_black_theme_title)).assertExists()
        }
    }
}
