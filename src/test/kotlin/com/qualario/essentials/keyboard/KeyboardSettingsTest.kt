/*
 * The keyboard's settings page, opened from the feature list's settings activity: it lists the
 * words the keyboard learnt, deletes one, and clears them all.
 */
package com.qualario.essentials.keyboard

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeyboardSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The keyboard's learnt-words file, one word and its count per line, which the settings page
     * reads and rewrites.
     */
    private val dictionary = File(context.filesDir, "user_dict.txt")

    @Before
    fun resetViewModels() {
        // Drops the ViewModel factory cached from an earlier test, since each Robolectric test
        // runs with a new Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun listsDeletesAndClearsLearntWords() {
        // Seeds two learnt words before the page opens, so the page lists them on its first load.
        dictionary.writeText("hello 2\nworld 1")
        val intent = Intent(context, FeatureSettingsActivity::class.java).putExtra("feature", "System Keyboard")
        ActivityScenario.launch<FeatureSettingsActivity>(intent).use {
            // The word list loads after the page opens, so the test waits until "world" is shown
            // exactly once.
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("world") == 1 }
            // Each word's delete button is described as "Delete" followed by the word.
            compose.onNodeWithContentDescription("Delete hello").performScrollTo().performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("hello") == 0 }
            // Deleting rewrites the file without the word, keeping "world 1" as it was written.
            assertEquals(listOf("world 1"), dictionary.readLines())

            compose.onNodeWithText("Clear the dictionary").performScrollTo().performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("No learnt words yet") == 1 }
            // Clearing removes the file itself, not just its lines, and the page then shows its
            // empty message.
            assertFalse(dictionary.exists())
        }
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
