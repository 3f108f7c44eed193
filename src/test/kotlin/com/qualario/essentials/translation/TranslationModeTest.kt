/*
 * Translation mode as a user meets it: the settings switch shows the warning sheet first and
 * "I understand" turns the mode on, with the badge in the main screen's top bar; a long press on a
 * feature title opens the translation menu, whose sheet saves an edit shown in place and removes
 * it again, and whose View all lists the card's texts; the sheet warns about a dropped
 * placeholder and won't save a crash-risk text.
 */
package com.qualario.essentials.translation

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.SettingsActivity
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.translation.ui.TranslationBottomSheet
import com.qualario.essentials.ui.theme.EssentialsTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Drives the app's translation mode end to end under Robolectric: each test starts real activities
 * with ActivityScenario, and the empty compose rule finds nodes in whichever activity is current.
 * The fields resolve the Pocket mode feature's title once, both as displayed text and as its
 * resource entry name, because the list shows the text while the sheet header shows the key.
 * TranslationManager.init runs before each test, so the manager is bound to the application before
 * any screen or setter uses it. openSheetFor, save and sheetField are the shared steps: scroll the
 * list, long-press a title, pick Translate, type into the target field and save.
 */
@RunWith(RobolectricTestRunner::class)
class TranslationModeTest {
    /**
     * The empty rule starts no activity of its own, so several launches in one test can share it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The `!!` makes every test of the class fail at construction if the registry finds no feature
     * for "Pocket mode"; titleRes is a string resource id.
     */
    private val pocketModeRes = FeatureRegistry.find("Pocket mode")!!.titleRes
    private val pocketMode = context.getString(pocketModeRes)
    /**
     * The resource entry name of the title, which is the key the sheet header shows.
     */
    private val pocketKey = context.resources.getResourceEntryName(pocketModeRes)
    /**
     * A literal, unlike the other expected texts, matched against the badge's content description
     * in the top bar.
     */
    private val badge = "Translation Mode Active"

    @Before
    fun bind() = TranslationManager.init(context)

    /**
     * Formats a resource string with args, as getString does; every expected text except the badge
     * and the typed strings is built this way.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Advancing the compose clock by one second lets the first composition's time-based work run
     * before any node is queried.
     */
    private fun launchMain(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.mainClock.advanceTimeBy(1_000) }

    private fun launchSettings(): ActivityScenario<SettingsActivity> =
        ActivityScenario.launch(Intent(context, SettingsActivity::class.java))

    // Long-presses a feature title of the main list and picks Translate.
    private fun openSheetFor(title: String) {
        // Matches the main list's container: a node that can scroll to a child and has a vertical
        // scroll range, so a horizontal scroller can't match. Scrolling first brings the title
        // into composition so the long press can reach it.
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(title))
        // Only the clickable node with the title is long-pressed, so a plain text node with the
        // same words is not hit.
        compose.onNode(hasText(title) and hasClickAction()).performTouchInput { longClick() }
        // Checks that the menu opened, with its View entry present, before Translate is picked.
        compose.onNodeWithText(text(R.string.item_key_view_string_in_menu)).assertExists()
        compose.onNodeWithText(text(R.string.item_key_translate_text)).performClick()
        // The header must name pocketKey whatever title was passed, so this helper only fits
        // Pocket mode, also after its title was replaced by a saved edit.
        compose.onNodeWithText(text(R.string.translation_sheet_key, pocketKey)).assertExists()
        compose.onNodeWithText("English").assertExists()
    }

    /**
     * The save button can sit below the visible part of the sheet, hence the scroll before the
     * click.
     */
    private fun save() = compose.onNodeWithText(text(R.string.save)).performScrollTo().performClick()

    // The sheet's target field (into "si" on an English device), found by its placeholder or text.
    private fun sheetField(shown: String = text(R.string.translation_input_placeholder, "SI")) =
        hasSetTextAction() and hasText(shown)

    @Test
    fun theSwitchWarnsFirstThenTurnsOnTheBadge() {
        // The toggleable node carrying the mode's label, so other switches on the settings screen
        // don't match.
        val switch = isToggleable() and hasText(text(R.string.settings_translate_mode))
        launchSettings().use {
            compose.onNode(switch).performClick()
            compose.onNodeWithText(text(R.string.translation_warning_title)).assertExists()
            compose.onNode(switch).assertIsOff()
            compose.onNodeWithText(text(R.string.action_i_understand)).performScrollTo().performClick()
            compose.onNode(switch).assertIsOn()
        }
        // Each scenario is closed by use before the next launch, so every main screen reads the
        // setting as it stands at that moment.
        launchMain().use { compose.onNodeWithContentDescription(badge).assertExists() }
        // Turning the mode off shows no warning: a single click leaves the switch off.
        launchSettings().use { compose.onNode(switch).performClick().assertIsOff() }
        launchMain().use { compose.onNodeWithContentDescription(badge).assertDoesNotExist() }
    }

    @Test
    fun aSavedEditShowsInPlaceUntilRemoved() {
        // Set directly, so the long-press menu is available without going through the settings
        // flow.
        TranslationManager.setTranslationModeEnabled(context, true)
        launchMain().use {
            openSheetFor(pocketMode)
            compose.onNode(sheetField()).performTextInput("Mode poche")
            save()
            // The saved edit replaces the English title in the list, as a clickable node.
            compose.onNode(hasText("Mode poche") and hasClickAction()).assertExists()

            // Opening by the new title still lands on pocketKey's sheet. Its field now holds the
            // edit, so the field is found by that text instead of the placeholder.
            openSheetFor("Mode poche")
            compose.onNode(sheetField("Mode poche")).performTextClearance()
            save()
            // Clearing the field and saving removes the edit, and the list shows the resource's
            // own title again.
            compose.onNode(hasText(pocketMode) and hasClickAction()).assertExists()

            // View all lists the card's texts, each opening the sheet for its own key.
            val descKey = context.resources.getResourceEntryName(FeatureRegistry.find("Pocket mode")!!.descriptionRes)
            // The View entry lists each text of the card by its key. Picking the description opens
            // the sheet for descKey, not for the title's key.
            compose.onNode(hasText(pocketMode) and hasClickAction()).performTouchInput { longClick() }
            compose.onNodeWithText(text(R.string.item_key_view_string_in_menu)).performClick()
            compose.onNodeWithText(text(R.string.translation_menu_translate_description, descKey)).performClick()
            compose.onNodeWithText(text(R.string.translation_sheet_key, descKey)).assertExists()
        }
    }

    @Test
    fun aDroppedPlaceholderWarnsAndACrashRiskIsNotSaved() {
        // No text of the main list has a placeholder: the sheet for one that has, as a menu opens it.
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { EssentialsTheme { TranslationBottomSheet("translation_sheet_key") {} } } }
            // The English text's placeholder is offered with a plus. After the click it shows with
            // a check and the warning is gone, so the click put %1$s into the target text.
            compose.onNodeWithText("+ %1\$s").assertExists()
            compose.onNode(sheetField()).performTextInput("Clé")
            compose.onNodeWithText(text(R.string.translation_format_warning_title)).assertExists()
            compose.onNodeWithText("+ %1\$s").performClick()
            compose.onNodeWithText("✓ %1\$s").assertExists()
            compose.onNodeWithText(text(R.string.translation_format_warning_title)).assertDoesNotExist()
        }
        // The main list's title has no placeholder, so any placeholder typed for it is one the
        // English text lacks.
        TranslationManager.setTranslationModeEnabled(context, true)
        launchMain().use {
            openSheetFor(pocketMode)
            // %2$s is unknown to the English title; the error title appears while typing, before
            // any save.
            compose.onNode(sheetField()).performTextInput("Poche %2\$s")
            compose.onNodeWithText(text(R.string.translation_format_error_title)).assertExists()
            save()
            // Save is refused with this toast, and the sheet stays open.
            assertEquals(text(R.string.translation_crash_risk_toast), ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText(text(R.string.translation_sheet_title)).assertExists()
            // The default comes back, so no override for pocketKey in "si" was stored.
            assertEquals("", TranslationManager.getOverriddenText(pocketKey, "si", ""))
        }
    }
}
