/*
 * What's new as the settings open it: the row opens the sheet with this version's sections, the
 * watch face's promo card among them.
 */
package com.qualario.essentials.sheets

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.SettingsActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric; the rule finds the Compose content of the SettingsActivity launched in
 * the test.
 */
@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun settingsOpenWhatsNew() {
        ActivityScenario.launch<SettingsActivity>(Intent(app, SettingsActivity::class.java)).use {
            // The row may lie below the visible settings, so it is scrolled to before the click.
            compose.onNodeWithText(app.getString(R.string.whats_new_title)).performScrollTo().performClick()
            // The sheet appears only after the click, so the watch face description is waited for;
            // the two checks after it run without waiting, so those texts must already be composed
            // by then.
            compose.waitUntil { compose.onAllNodesWithText(app.getString(R.string.whats_new_watchface_desc)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(app.getString(R.string.watchface_promo_step3_title)).assertExists()
            compose.onNodeWithText(app.getString(R.string.feat_call_vibrations_desc)).assertExists()
        }
    }
}
