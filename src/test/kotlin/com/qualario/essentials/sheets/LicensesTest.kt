/*
 * The licences sheet as the settings open it: the row opens the credits with the libraries listed
 * in the licences file that ships with the app.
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

@RunWith(RobolectricTestRunner::class)
class LicensesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun settingsOpenTheLicences() {
        ActivityScenario.launch<SettingsActivity>(Intent(app, SettingsActivity::class.java)).use {
            compose.onNodeWithText(app.getString(R.string.licenses_credits_title)).performScrollTo().performClick()
            compose.waitUntil { compose.onAllNodesWithText("Coil").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
