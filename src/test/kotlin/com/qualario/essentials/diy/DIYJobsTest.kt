/*
 * The DIY jobs as the user reaches them from the DIY tab of the main screen and the automation
 * editor it opens: the list and its menu (enable, test, edit, select, delete), creating trigger,
 * state and app automations with picked and configured actions (the engine then fires one),
 * recording custom settings, importing a file, the permission sheet of the action picker, and a
 * draft from the GenAI pill. Results are read back from DIYRepository, the settings the actions
 * write, and the screens.
 */
package com.qualario.essentials.diy

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.ui.activities.AutomationEditorActivity
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.genai.OnDeviceModelStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DIYJobsTest {
    /**
     * An empty compose rule is used because the activities are launched through ActivityScenario;
     * the rule then finds whatever content the launched activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * A new SettingsRepository is made on each read, so the flags the actions write are read back
     * at the moment of the check.
     */
    private fun flag(key: String) = SettingsRepository(app).getBoolean(key)
    /**
     * stored is a getter, not a snapshot, so each use sees the repository's value after the UI has
     * acted.
     */
    private val stored get() = DIYRepository.automations.value

    @After
    fun noModel() {
        // answer is held by the object, so it would outlive the test that set it; clearing it
        // keeps one test's model replies from answering another test's prompts.
        OnDeviceModelStandIn.answer = null
    }

    /** The main screen on its DIY tab. */
    private fun launchDiyTab(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.mainClock.advanceTimeBy(1_000)
            // The tab is matched as a selectable node with the tab label, so other text with the
            // same words is not clicked.
            compose.onNode(isSelectable() and hasText(text(R.string.tab_diy))).performClick()
            compose.waitForIdle()
        }

    /** Opens the new-automation sheet, picks [kind] and returns the editor intent it started. */
    private fun newAutomationIntent(scenario: ActivityScenario<MainActivity>, kind: Int): Intent {
        // The new-automation button is found by its content description; the sheet it opens lists
        // the kinds by their label text.
        compose.onNodeWithContentDescription(text(R.string.diy_new_automation)).performClick()
        compose.onNodeWithText(text(kind)).performClick()
        // The !! makes the helper throw when picking a kind started no editor.
        return startedEditor(scenario)!!
    }

    /** The editor intent the main screen started, past the start's permission request. */
    private fun startedEditor(scenario: ActivityScenario<MainActivity>): Intent? {
        // Started activities are taken from the queue in order; any that are not the editor, such
        // as the permission request, are consumed and dropped. The loop stops at the first editor,
        // or returns null once the queue is empty.
        var intent: Intent? = null
        scenario.onActivity {
            while (intent == null) {
                val next = shadowOf(it).nextStartedActivity ?: break
                if (next.component?.className == AutomationEditorActivity::class.java.name) intent = next
            }
        }
        return intent
    }

    /**
     * The caller must close the returned scenario, which every use here does through use.
     */
    private fun editor(intent: Intent) = ActivityScenario.launch<AutomationEditorActivity>(intent)

    /** Scrolls [node] into the small Robolectric screen, where a scrollable parent allows, and taps it. */
    private fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo throws when the node has no scrollable parent; runCatching ignores that
        // so the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Matching only enabled, clickable nodes skips a disabled Save button and any plain text with
     * the same label.
     */
    private fun clickEnabled(label: String) = tap(compose.onNode(hasText(label) and isEnabled() and hasClickAction()))

    /** Adds an action from the picker: opens [category] (unless it is the first) and taps [title]. */
    private fun addAction(title: Int, category: Int? = null, which: Int = 0) {
        // which chooses among several Add action buttons on one screen: 0 is the first, 1 the
        // second, as the state test uses for its entry and exit lists.
        tap(compose.onAllNodesWithText(text(R.string.diy_add_action))[which])
        category?.let { tap(compose.onNodeWithText(text(it))) }
        tap(compose.onNodeWithText(text(title)))
    }

    @Test
    fun theTabListsAutomationsAndItsMenuEnablesTestsEditsSelectsAndDeletes() {
        // Both automations are stored before the screen launches, so the list is drawn with them
        // already present.
        DIYRepository.addAutomation(Automation(id = "wifi", trigger = Trigger.WifiConnected("Home"), actionList = listOf(Action.TurnOnIsland)))
        DIYRepository.addAutomation(Automation(id = "charge", trigger = Trigger.ChargerConnected, actionList = listOf(Action.TurnOnDuo)))
        launchDiyTab().use { scenario ->
            compose.onNodeWithText(text(R.string.diy_trigger_wifi_connected)).assertExists()
            // Each menu item is reached by long-pressing the row's text and then tapping the item.
            fun menu(row: String, item: String) {
                compose.onNodeWithText(row).performTouchInput { longClick() }
                compose.onNodeWithText(item).performClick()
                compose.waitForIdle()
            }

            // Test runs the wifi automation's TurnOnIsland action; waitUntil polls for up to 5 s
            // until the island flag turns true.
            menu("Home", "Test")
            compose.waitUntil(5_000) { flag(MainViewModel.KEY_ISLAND_ENABLED) }

            // Disable and then Enable each flip isEnabled on the stored automation with id wifi.
            menu("Home", text(R.string.action_disable))
            assertFalse(stored.first { it.id == "wifi" }.isEnabled)
            menu("Home", text(R.string.action_enable))
            assertTrue(stored.first { it.id == "wifi" }.isEnabled)

            // Edit starts the editor with the automation's id as an extra; it is read off the
            // started intent, not launched.
            menu("Home", "Edit")
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(AutomationEditorActivity::class.java.name, started.component!!.className)
                assertEquals("wifi", started.getStringExtra(AutomationEditorActivity.EXTRA_AUTOMATION_ID))
            }

            // The charger row has no text of its own beyond its trigger label, so it is reached
            // through that label.
            menu(text(R.string.diy_trigger_charger_connected), "Select")
            compose.onNodeWithText(text(R.string.diy_selected_count, 1)).assertExists()
            compose.onNodeWithContentDescription(text(R.string.diy_delete_selected)).performClick()
            compose.waitForIdle()
            // Deleting the selection removes only the selected charger automation.
            assertEquals(listOf("wifi"), stored.map { it.id })

            menu("Home", "Delete")
            // Deleting the last automation empties the store, and the list shows its empty-state
            // text.
            assertTrue(stored.isEmpty())
            compose.onNodeWithText(text(R.string.diy_empty)).assertExists()
        }
    }

    @Test
    fun aNotificationTriggerAutomationIsSavedAndTheEngineFiresIt() {
        // The main screen is closed by use before the editor is launched with the intent it
        // started.
        val intent = launchDiyTab().use { newAutomationIntent(it, R.string.diy_new_trigger) }
        editor(intent).use { scenario ->
            compose.onNodeWithText(text(R.string.diy_choose_trigger)).performClick()
            compose.onNodeWithText(text(R.string.diy_trigger_notification_received)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("  sale ")
            // The first Save confirms the trigger sheet, and the second, after an action is added,
            // saves the automation.
            clickEnabled(text(R.string.diy_info_sheet_save))
            addAction(R.string.diy_action_island_turnon, R.string.diy_category_overlays)
            clickEnabled(text(R.string.diy_info_sheet_save))
            compose.waitForIdle()
            // isFinishing shows that saving closed the editor itself.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        val saved = stored.single()
        assertEquals(Trigger.NotificationReceived(textContains = "sale"), saved.trigger)
        assertEquals(listOf(Action.TurnOnIsland), saved.actionList)

        val listener = Robolectric.setupService(NotificationListener::class.java)
        val posted = Notification.Builder(app, "shop").setContentTitle("Shop").setContentText("Big SALE today").build()
        // The posted text carries "SALE" in upper case, so the island flag only turns on if the
        // "sale" filter ignores case.
        listener.onNotificationPosted(
            StatusBarNotification("com.example.shop", "com.example.shop", 1, null, Process.myUid(), 0, posted,
                Process.myUserHandle(), null, System.currentTimeMillis())
        )
        compose.waitUntil(5_000) { flag(MainViewModel.KEY_ISLAND_ENABLED) }
    }

    @Test
    fun anArrivalTriggerTakesItsPlaceFromAPastedMapsLink() {
        // The editor is launched directly, with no automation id or type extras.
        editor(Intent(app, AutomationEditorActivity::class.java)).use {
            compose.onNodeWithText(text(R.string.diy_choose_trigger)).performClick()
            compose.onNodeWithText(text(R.string.diy_trigger_arrive_location)).performClick()
            // The link field is told apart from other text fields by its label.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.diy_location_link_label)))
                .performTextInput("https://www.google.com/maps/place/Dam+Square/@52.3731,4.8922,17z")
            // Parsed coordinates are shown with five decimals, so 52.3731 appears as 52.37310.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("52.37310, 4.89220").fetchSemanticsNodes().isNotEmpty() }
            clickEnabled(text(R.string.diy_info_sheet_save))
            addAction(R.string.diy_action_open_camera)
            clickEnabled(text(R.string.diy_info_sheet_save))
        }
        // The name comes from the link's place segment, with + read as a space, and the radius is
        // 150 m, which no step of this test set.
        assertEquals(Trigger.ArriveAtLocation(52.3731, 4.8922, 150f, "Dam Square"), stored.single().trigger)
    }

    @Test
    fun stateAndAppAutomationsAreSaved() {
        val intent = launchDiyTab().use { newAutomationIntent(it, R.string.diy_new_state) }
        editor(intent).use {
            compose.onNodeWithText(text(R.string.diy_choose_state)).performClick()
            // Picking battery level without changing anything saves the range 0 to 20 checked
            // below.
            compose.onNodeWithText(text(R.string.diy_state_battery_level)).performClick()
            clickEnabled(text(R.string.diy_info_sheet_save))
            addAction(R.string.diy_action_open_camera)
            // which = 1 adds the action through the second Add action button, which fills the exit
            // list.
            addAction(R.string.diy_action_open_video_camera, which = 1)
            clickEnabled(text(R.string.diy_info_sheet_save))
        }
        val state = stored.single()
        assertEquals(State.BatteryLevel(0, 20), state.state)
        assertEquals(listOf(Action.OpenCamera), state.entryActionList)
        assertEquals(listOf(Action.OpenVideoCamera), state.exitActionList)

        // The package is installed so the app picker can list it; the test finds it by its package
        // name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.maps"; name = "Maps"; nonLocalizedLabel = "Maps" }
        })
        // The type extra "APP" opens the editor for an app automation.
        editor(Intent(app, AutomationEditorActivity::class.java).putExtra(AutomationEditorActivity.EXTRA_AUTOMATION_TYPE, "APP")).use {
            compose.onNodeWithText(text(R.string.diy_choose_apps)).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("com.example.maps").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("com.example.maps").performClick()
            // Saving the picker returns to the editor, whose label then shows one chosen app.
            clickEnabled(text(R.string.action_save))
            compose.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.diy_apps_chosen, 1)).fetchSemanticsNodes().isNotEmpty() }
            addAction(R.string.diy_action_open_camera)
            clickEnabled(text(R.string.diy_info_sheet_save))
        }
        // The state automation saved earlier is still stored, so the app automation is the last
        // entry.
        val appAutomation = stored.last()
        assertEquals(Automation.Type.APP, appAutomation.type)
        assertEquals(listOf("com.example.maps"), appAutomation.selectedApps)
    }

    @Test
    fun recordedSettingsBecomeTheCustomSettingsEntries() {
        // DeviceSettingsRows lists these two keys; screen_off_timeout starts at 30000 before
        // recording.
        DeviceSettingsRows.install("screen_off_timeout", "font_scale")
        Settings.System.putString(app.contentResolver, "screen_off_timeout", "30000")
        editor(Intent(app, AutomationEditorActivity::class.java)).use {
            compose.onNodeWithText(text(R.string.diy_choose_trigger)).performClick()
            compose.onNodeWithText(text(R.string.diy_trigger_charger_connected)).performClick()
            tap(compose.onAllNodesWithText(text(R.string.diy_add_action))[0])
            tap(compose.onNodeWithText(text(R.string.diy_category_system)))
            compose.onNodeWithText(text(R.string.diy_action_custom_settings)).performScrollTo()
            // The settings button is taken from inside the custom settings row, so another button
            // with the same description is not chosen.
            compose.onNode(
                hasContentDescription(text(R.string.label_settings)) and hasParent(hasText(text(R.string.diy_action_custom_settings)))
            ).performClick()
            compose.onNodeWithText(text(R.string.diy_custom_settings_start_recording)).performClick()
            // The button switching to its stop label shows that recording has begun.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.diy_custom_settings_stop_recording)).fetchSemanticsNodes().isNotEmpty() }
            // the user changes settings in the system meanwhile
            Settings.System.putString(app.contentResolver, "screen_off_timeout", "120000")
            Settings.System.putString(app.contentResolver, "font_scale", "1.15")
            compose.onNodeWithText(text(R.string.diy_custom_settings_stop_recording)).performClick()
            // A recorded key appears by name once recording has stopped.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("font_scale").fetchSemanticsNodes().isNotEmpty() }
            // The first Save closes the custom settings sheet, and the second saves the
            // automation.
            clickEnabled(text(R.string.diy_info_sheet_save))
            compose.waitForIdle()
            clickEnabled(text(R.string.diy_info_sheet_save))
        }
        val action = stored.single().actionList.single() as Action.CustomSettings
        // The entries are compared as a set, so their order does not matter.
        assertEquals(
            setOf(
                Action.SettingsEntry(Action.SettingsTable.SYSTEM, "screen_off_timeout", "120000"),
                Action.SettingsEntry(Action.SettingsTable.SYSTEM, "font_scale", "1.15")
            ),
            action.entries.toSet()
        )
    }

    @Test
    fun anAutomationIsImportedFromAFile() {
        // The file gives its own id "x", which the import must not keep, as the last assertion
        // checks.
        val file = File(app.cacheDir, "export.json").apply {
            writeText("""{"id":"x","type":"TRIGGER","isEnabled":true,"trigger":{"type":"ChargerConnected"},""" +
                """"actionList":[{"type":"SoundMode","data":{"mode":"SILENT"}}],"entryActionList":[],"exitActionList":[],"selectedApps":[]}""")
        }
        launchDiyTab().use { scenario ->
            compose.onNodeWithContentDescription(text(R.string.diy_new_automation)).performClick()
            compose.onNodeWithText(text(R.string.diy_import_automation)).performClick()
            scenario.onActivity {
                // Import asks for a document with ACTION_OPEN_DOCUMENT; the test answers that
                // request with the file's URI as the result.
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            // The import finishes after the result is delivered, so the test waits for the store
            // to fill.
            compose.waitUntil(5_000) { stored.isNotEmpty() }
            compose.onNodeWithText(text(R.string.diy_trigger_charger_connected)).assertExists()
        }
        val imported = stored.single()
        assertEquals(Trigger.ChargerConnected, imported.trigger)
        assertEquals(listOf(Action.SoundMode(Action.SoundModeType.SILENT)), imported.actionList)
        // The imported automation gets a new id instead of the "x" in the file.
        assertTrue(imported.id != "x")
    }

    @Test
    fun aPickedActionWithAMissingPermissionShowsThePermissionSheet() {
        editor(Intent(app, AutomationEditorActivity::class.java)).use {
            // "accessibility" is written in lower case by the action
            addAction(R.string.diy_action_take_screenshot)
            // The sheet lists accessibility, so its title is shown instead of the picker closing.
            compose.onNodeWithText(text(R.string.perm_accessibility_title)).assertExists()
        }
        editor(Intent(app, AutomationEditorActivity::class.java)).use {
            // only Shizuku is missing, which the sheet doesn't list: the picker closes instead
            addAction(R.string.diy_action_wifi_on, R.string.diy_category_connectivity)
            compose.onNodeWithText(text(R.string.duo_action_pick_title)).assertDoesNotExist()
            // Add action opens the picker again after it closed.
            compose.onAllNodesWithText(text(R.string.diy_add_action))[0].performClick()
            compose.onNodeWithText(text(R.string.duo_action_pick_title)).assertExists()
        }
    }

    @Test
    fun theGenAIPillTurnsADescriptionIntoADraft() {
        // The model reply depends on the prompt: text with "teleport" gets a draft with action
        // type Teleport, and any other text gets SoundMode with VIBRATE.
        OnDeviceModelStandIn.answer = { prompt, _ ->
            if ("teleport" in prompt) """{"type":"TRIGGER","title":"Beam","triggerType":"ChargerConnected","actionTypes":["Teleport"]}"""
            else """{"type":"TRIGGER","title":"Charge","triggerType":"ChargerConnected","actionTypes":["SoundMode"],"soundMode":"VIBRATE"}"""
        }
        val intent = launchDiyTab().use { scenario ->
            compose.onNode(hasSetTextAction()).performTextInput("teleport me when charging")
            compose.onNodeWithContentDescription(text(R.string.diy_genai_send)).performClick()
            // The Teleport draft comes back as "No actions defined", so an action type the app
            // does not know adds no action to the draft.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("No actions defined").fetchSemanticsNodes().isNotEmpty() }

            // Tapping the empty draft lets a new description be sent in place of the old one.
            compose.onNodeWithText("No actions defined").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("vibrate while charging")
            compose.onNodeWithContentDescription(text(R.string.diy_genai_send)).performClick()
            var started: Intent? = null
            // startedEditor consumes the intents it reads, so the first editor found is kept
            // across polls instead of being searched for again.
            compose.waitUntil(5_000) {
                started = started ?: startedEditor(scenario)
                started != null
            }
            started!!
        }
        editor(intent).use {
            // The draft opens the editor with its trigger already chosen.
            compose.onNodeWithText(text(R.string.diy_trigger_charger_connected)).assertExists()
            clickEnabled(text(R.string.diy_info_sheet_save))
        }
        val draft = stored.single()
        assertEquals(Trigger.ChargerConnected, draft.trigger)
        // The reply's soundMode VIBRATE becomes the saved SoundMode action.
        assertEquals(listOf(Action.SoundMode(Action.SoundModeType.VIBRATE)), draft.actionList)
    }
}
