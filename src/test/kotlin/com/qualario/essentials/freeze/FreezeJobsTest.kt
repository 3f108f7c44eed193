/*
 * The app-freezing jobs through the screens the user reaches, against the Shizuku stand-in, which
 * plays `pm disable-user/enable` on the Robolectric package manager: tapping an app in the freeze
 * grid freezes it and tapping it again unfreezes and launches it; the launcher shortcut unfreezes
 * and starts its app, says when the app is gone, and its creation request opens the freezing
 * screen; a long press on an app in the grid pins such a shortcut; freeze all and unfreeze all
 * from the main menu; freeze all leaves apps that are not picked alone; the settings screen picks
 * the apps, changes the mode and makes tags; the freeze list goes out to a file and back. States are read back from the device.
 */
package com.qualario.essentials.freeze

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsProperties
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.MainActivity
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.model.FreezeMode
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.qualario.essentials.R
import com.qualario.essentials.ShortcutHandlerActivity
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.ui.activities.AppFreezingActivity
import com.qualario.essentials.utils.FreezeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Each test installs packages through the shadow package manager and writes the freeze list that
 * FreezeManager reads. It then drives a screen with the Compose rule or calls FreezeManager
 * directly. The outcome is read from the package manager, the shortcut manager, toasts or started
 * intents. The Shizuku binder is handed in before each test and taken away after it; awaitUntil
 * turns the main looper while freezing work finishes, and compose.waitUntil waits on the screen's
 * own updates.
 */
@RunWith(RobolectricTestRunner::class)
class FreezeJobsTest {
    /**
     * An empty rule: the activities are started by ActivityScenario, and the rule only finds and
     * drives their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pm = app.packageManager

    /**
     * Hands Shizuku a ShizukuServerStandIn binder for this app before each test, so freezing
     * commands reach the shadow package manager.
     */
    @Before
    fun connectShizuku() = Shizuku.onBinderReceived(ShizukuServerStandIn(app, true), app.packageName)

    /**
     * A null binder after each test, so the connection made in connectShizuku does not carry into
     * the next.
     */
    @After
    fun disconnectShizuku() = Shizuku.onBinderReceived(null, app.packageName)

    /** Installs [pkg] with a launcher activity. */
    private fun install(pkg: String, label: String) {
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                // The label is what the grid, search and shortcut show, as the tests match Notes,
                // A and B.
                nonLocalizedLabel = label
            }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        // A MAIN/LAUNCHER activity named pkg.Main is what a launch of the package can resolve to.
        shadowOf(pm).addActivityIfNotPresent(main)
        shadowOf(pm).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /**
     * Writes the picks as JSON under the key FreezeManager reads. The boolean decides whether
     * freezeAll includes the app, while freezeAllManual and the main menu take every picked app.
     */
    private fun pick(vararg apps: AppSelection) =
        SettingsRepository(app).putString(FreezeManager.KEY_FREEZE_SELECTED_APPS, Gson().toJson(apps.toList()))

    /**
     * Disabling shows here as enabled false; suspending leaves it true.
     */
    private fun isEnabled(pkg: String) = pm.getApplicationInfo(pkg, 0).enabled

    /**
     * Checks before each turn of the looper, so a condition that already holds returns at once;
     * fails after five seconds.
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
    fun tappingAnAppInTheGridFreezesItAndTappingAgainUnfreezesAndLaunchesIt() {
        install("com.example.notes", "Notes")
        pick(AppSelection("com.example.notes", true))
        ActivityScenario.launch(AppFreezingActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Notes")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Notes").performClick()
            // The first tap freezes, seen first on the device and then as the frozen label in the
            // grid.
            awaitUntil { !isEnabled("com.example.notes") }
            compose.waitUntil(5_000) {
                compose.onAllNodes(androidx.compose.ui.test.hasText(app.getString(R.string.freeze_grid_frozen_label)))
                    .fetchSemanticsNodes().isNotEmpty()
            }

            // The second tap on a frozen app unfreezes it and then starts it.
            compose.onNodeWithText("Notes").performClick()
            awaitUntil { isEnabled("com.example.notes") }
            var started: Intent? = null
            awaitUntil {
                // nextStartedActivity removes what it returns, so the first intent found is kept
                // instead of being overwritten by a later null.
                scenario.onActivity { started = started ?: shadowOf(it).nextStartedActivity }
                started != null
            }
            // The started intent targets the unfrozen package.
            assertEquals("com.example.notes", started!!.component?.packageName)
            // the grid reads the state back off the main thread
            compose.waitUntil(5_000) {
                compose.onAllNodes(androidx.compose.ui.test.hasText(app.getString(R.string.freeze_grid_frozen_label)))
                    .fetchSemanticsNodes().isEmpty()
            }
        }
    }

    @Test
    fun launcherShortcutUnfreezesItsAppAndStartsIt() {
        install("com.example.maps", "Maps")
        // Frozen directly through FreezeManager, so the test starts from a frozen app without the
        // grid.
        FreezeManager.freezeApp(app, "com.example.maps")
        assertFalse(isEnabled("com.example.maps"))
        // The shortcut names its app in the package_name extra.
        val intent = Intent(app, ShortcutHandlerActivity::class.java).putExtra("package_name", "com.example.maps")
        assertEquals("com.example.maps", startedBy(intent).component?.packageName)
        assertTrue(isEnabled("com.example.maps"))
    }

    /** Starts the shortcut's [intent] and returns the activity it starts in turn. */
    private fun startedBy(intent: Intent): Intent = ActivityScenario.launch<ShortcutHandlerActivity>(intent).use {
        // The handler's start shows on the application's shadow; the same keep-first pattern as
        // above.
        var started: Intent? = null
        awaitUntil {
            started = started ?: shadowOf(app).nextStartedActivity
            started != null
        }
        started!!
    }

    @Test
    fun longPressingAFrozenAppInTheGridPinsAShortcutThatUnfreezesAndStartsIt() {
        install("com.example.notes", "Notes")
        pick(AppSelection("com.example.notes", true))
        FreezeManager.freezeApp(app, "com.example.notes")
        ActivityScenario.launch(AppFreezingActivity::class.java).use {
            waitForText("Notes")
            // A long press opens the menu with the create-shortcut item.
            compose.onNodeWithText("Notes").performTouchInput { longClick() }
            compose.onNodeWithText(app.getString(R.string.action_create_shortcut)).performClick()
        }
        // Exactly one pinned shortcut; its own intent is then launched to show it unfreezes and
        // starts Notes.
        val shortcut = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("Notes", shortcut.shortLabel)
        assertEquals("com.example.notes", startedBy(shortcut.intent!!).component?.packageName)
        assertTrue(isEnabled("com.example.notes"))
    }

    @Test
    fun launcherShortcutOfAnUninstalledAppSaysSo() {
        // com.example.gone is never installed.
        val intent = Intent(app, ShortcutHandlerActivity::class.java).putExtra("package_name", "com.example.gone")
        ActivityScenario.launch<ShortcutHandlerActivity>(intent).use {
            awaitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.error_app_uninstalled), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun createShortcutRequestShowsTheHintAndOpensTheFreezingScreen() {
        val intent = Intent(app, ShortcutHandlerActivity::class.java).setAction(Intent.ACTION_CREATE_SHORTCUT)
        // Checked without waiting: the hint toast and the start of AppFreezingActivity both happen
        // while the handler starts.
        ActivityScenario.launch<ShortcutHandlerActivity>(intent).use { scenario ->
            assertEquals(app.getString(R.string.shortcut_creation_hint_toast), ShadowToast.getTextOfLatestToast())
            val started = shadowOf(app).nextStartedActivity
            assertEquals(AppFreezingActivity::class.java.name, started.component?.className)
        }
    }

    @Test
    fun freezeAllAndUnfreezeAllFromTheMainMenuChangeEveryPickedApp() {
        install("com.example.a", "A")
        install("com.example.b", "B")
        // B is picked with false, yet freeze all from the main menu also freezes it.
        pick(AppSelection("com.example.a", true), AppSelection("com.example.b", false))
        ActivityScenario.launch(com.qualario.essentials.MainActivity::class.java).use {
            val menu = app.getString(R.string.label_settings)
            // The menu is opened by the button described by the label_settings string.
            compose.onNodeWithContentDescription(menu).performClick()
            compose.onNodeWithText(app.getString(R.string.action_freeze_all)).performClick()
            awaitUntil { !isEnabled("com.example.a") && !isEnabled("com.example.b") }
            compose.onNodeWithContentDescription(menu).performClick()
            compose.onNodeWithText(app.getString(R.string.action_unfreeze_all)).performClick()
            awaitUntil { isEnabled("com.example.a") && isEnabled("com.example.b") }
        }
    }

    @Test
    fun freezeAllSkipsAppsNotPickedAndAutomaticSkipsAppsSwitchedOff() {
        install("com.example.a", "A")
        install("com.example.b", "B")
        install("com.example.c", "C")
        // C is installed but never picked, so no freeze call touches it.
        pick(AppSelection("com.example.a", true), AppSelection("com.example.b", false))
        // freezeAll freezes only A, the app picked with true.
        FreezeManager.freezeAll(app)
        assertFalse(isEnabled("com.example.a"))
        assertTrue(isEnabled("com.example.b"))
        // freezeAllManual freezes every picked app, so B follows; C stays enabled.
        FreezeManager.freezeAllManual(app)
        assertFalse(isEnabled("com.example.b"))
        assertTrue(isEnabled("com.example.c"))
        // isAppFrozen agrees: B is frozen, C is not.
        assertTrue(FreezeManager.isAppFrozen(app, "com.example.b"))
        assertFalse(FreezeManager.isAppFrozen(app, "com.example.c"))
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun freezeSettings() = ActivityScenario.launch<FeatureSettingsActivity>(
        Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Freeze")
    )

    @Test
    fun appsPickedInTheFreezeSettingsShowInTheGrid() {
        install("com.example.notes", "Notes")
        freezeSettings().use {
            compose.onNodeWithText(app.getString(R.string.search_freeze_pick_title)).performClick()
            waitForText("Notes")
            // Tapping Notes in the picker selects it; saving stores it with true, as the wait
            // below expects.
            compose.onNodeWithText("Notes").performClick()
            compose.onNodeWithText(app.getString(R.string.action_save)).performClick()
            compose.waitUntil(5_000) { FreezeManager.getSelectedApps(app) == listOf(AppSelection("com.example.notes", true)) }
        }
        // The saved pick then shows in the grid without any other setup.
        ActivityScenario.launch(AppFreezingActivity::class.java).use { waitForText("Notes") }
    }

    @Test
    fun theFreezingScreensMenuFreezesTheAutomaticListThenUnfreezesEveryPickedApp() {
        install("com.example.a", "A")
        install("com.example.b", "B")
        pick(AppSelection("com.example.a", true), AppSelection("com.example.b", false))
        ActivityScenario.launch(AppFreezingActivity::class.java).use {
            waitForText("A")
            // the FAB: the one clickable node with neither text nor description
            val fab = hasClickAction() and SemanticsMatcher("plain") {
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config &&
                    it.children.none { c -> SemanticsProperties.Text in c.config }
            }
            compose.onNode(fab).performClick()
            // The Freeze item freezes the automatic list only: A, picked with true, but not B.
            compose.onNode(hasText(app.getString(R.string.action_freeze)) and hasClickAction()).performClick()
            awaitUntil { !isEnabled("com.example.a") }
            assertTrue(isEnabled("com.example.b"))
            compose.onNode(fab).performClick()
            // Unfreeze all brings back every picked app, A included.
            compose.onNode(hasText(app.getString(R.string.action_unfreeze_all)) and hasClickAction()).performClick()
            awaitUntil { isEnabled("com.example.a") }
        }
    }

    @Test
    fun changingTheModeUnfreezesTheOldModesAppsThenFreezingSuspends() {
        install("com.example.a", "A")
        pick(AppSelection("com.example.a", true))
        FreezeManager.freezeApp(app, "com.example.a")
        freezeSettings().use {
            // Picking suspend asks for confirmation; OK applies it and unfreezes A, frozen under
            // the old mode.
            compose.onNodeWithText(app.getString(R.string.freeze_mode_description_suspend_title)).performClick()
            compose.onNodeWithText(app.getString(R.string.action_ok)).performClick()
            awaitUntil { FreezeManager.getFreezeMode(app) == FreezeMode.SUSPEND }
            assertTrue(isEnabled("com.example.a"))
        }
        // In suspend mode freezing suspends the package and leaves it enabled, yet isAppFrozen
        // still reports it frozen.
        FreezeManager.freezeApp(app, "com.example.a")
        assertTrue(pm.isPackageSuspended("com.example.a"))
        assertTrue(isEnabled("com.example.a"))
        assertTrue(FreezeManager.isAppFrozen(app, "com.example.a"))
    }

    @Test
    fun aTagMadeInTheSettingsIsFrozenByTheAutomationAction() {
        install("com.example.a", "A")
        install("com.example.b", "B")
        // Both apps are picked, but the tag is given only B.
        pick(AppSelection("com.example.a", true), AppSelection("com.example.b", true))
        freezeSettings().use {
            // The add-tag button is scrolled into view before the tap.
            compose.onNodeWithContentDescription(app.getString(R.string.action_add_tag)).performScrollTo().performClick()
            // The only text field on the dialog takes the tag name.
            compose.onNode(hasSetTextAction()).performTextInput("Games")
            waitForText("B")
            compose.onNodeWithText("B").performClick()
            compose.onNodeWithText(app.getString(R.string.action_save)).performClick()
            waitForText("Games")
        }
        // single fails unless saving made exactly one tag.
        val tag = SettingsRepository(app).getFreezeTags().single()
        assertEquals(listOf("com.example.b"), tag.packageNames)
        // The FreezeTag action names the tag by id and freezes only its packages, so A stays
        // enabled.
        runBlocking { CombinedActionExecutor.executeAll(app, listOf(Action.FreezeTag(tagIds = listOf(tag.id)))) }
        assertFalse(isEnabled("com.example.b"))
        assertTrue(isEnabled("com.example.a"))
    }

    @Test
    fun searchingFindsAPickedAppAndOpensIt() {
        install("com.example.notes", "Notes")
        pick(AppSelection("com.example.notes", true))
        FreezeManager.freezeApp(app, "com.example.notes")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(1_000)
            // Typing note matches the label Notes.
            compose.onNodeWithText(app.getString(R.string.search_placeholder)).performTextInput("note")
            waitForText(app.getString(R.string.freeze_search_results_title))
            // Tapping the frozen app in the results unfreezes it.
            compose.onNodeWithText("Notes").performClick()
            awaitUntil { isEnabled("com.example.notes") }
        }
    }

    @Test
    fun anExportedListImportsBackAndAFileWithoutAListIsRefused() {
        val list = listOf(AppSelection("com.example.a", true), AppSelection("com.example.b", false))
        pick(*list.toTypedArray())
        // The export goes to an in-memory stream whose bytes are read back below.
        val file = ByteArrayOutputStream().also { FreezeManager.exportList(app, it) }.toByteArray()
        // Another pick overwrites the list, so the import below has something to replace.
        pick(AppSelection("com.example.c", true))
        // importList returns true and the list becomes the exported one again.
        assertTrue(FreezeManager.importList(app, ByteArrayInputStream(file)))
        assertEquals(list, FreezeManager.getSelectedApps(app))
        // A JSON object instead of a list is refused.
        assertFalse(FreezeManager.importList(app, ByteArrayInputStream("{\"name\":1}".toByteArray())))
        // A list whose entry has no package name is refused as well.
        assertFalse(FreezeManager.importList(app, ByteArrayInputStream("[{\"isEnabled\":true}]".toByteArray())))
        // Neither refused import changed the saved list.
        assertEquals(list, FreezeManager.getSelectedApps(app))
    }
}
