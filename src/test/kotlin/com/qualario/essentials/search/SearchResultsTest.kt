/*
 * The search jobs as the user starts them: a search intent on PixelSearchActivity opens the
 * results screen with its query; typing there searches the installed apps, the app's features and
 * the system settings pages, and a tap opens what a result names; a frozen app is unfrozen (through
 * the Shizuku stand-in) and opened; an empty query shows nothing. Then the rules the results rest
 * on: the match ranking, the all-files access that file results need, and the no-results line.
 */
package com.qualario.essentials.search

import android.app.AppOpsManager
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.PixelSearchActivity
import com.qualario.essentials.R
import com.qualario.essentials.ui.activities.PixelSearchResultsActivity
import com.qualario.essentials.utils.FreezeManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Runs under Robolectric, whose shadows let the helpers below install packages, set app-op modes
 * and read the activities a tap starts.
 */
@RunWith(RobolectricTestRunner::class)
class SearchResultsTest {
    /**
     * An empty compose rule launches no activity of its own; each test opens its screen through
     * ActivityScenario and the rule finds whatever Compose content that screen shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pm = app.packageManager

    /**
     * Connects a ShizukuServerStandIn before each test, built with true as its second argument, so
     * code that needs Shizuku finds a server.
     */
    @Before
    fun connectShizuku() = Shizuku.onBinderReceived(ShizukuServerStandIn(app, true), app.packageName)

    /**
     * Hands the client a null binder after each test, so the server of one test does not carry
     * over to the next.
     */
    @After
    fun disconnectShizuku() = Shizuku.onBinderReceived(null, app.packageName)

    /** FileProvider keeps each authority's roots in a static cache, which would keep this test's storage dirs. */
    @After
    fun forgetFileProviderRoots() {
        // Reads the private static field sCache by reflection; the cast expects a HashMap and
        // throws if the field holds anything else.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        // Clears the map while holding its own monitor.
        synchronized(cache) { cache.clear() }
    }

    /** Installs [pkg] labelled [label] with a launcher activity. */
    private fun install(pkg: String, label: String) {
        // Registers the package with the shadow package manager; nonLocalizedLabel gives the label
        // directly, with no string resource to resolve, so the search sees exactly [label].
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
            }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(pm).addActivityIfNotPresent(main)
        // A launcher activity named after the package plus .Main with a MAIN/LAUNCHER filter makes
        // the package show up as a launchable app; for com.example.notes it is
        // com.example.notes.Main.
        shadowOf(pm).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Opens the results screen directly with the query in the "query" extra, the same extra
     * PixelSearchActivity forwards; the default empty query starts with an empty field.
     */
    private fun results(query: String = "") =
        ActivityScenario.launch<PixelSearchResultsActivity>(Intent(app, PixelSearchResultsActivity::class.java).putExtra("query", query))

    /** The result row titled [text] (the search field is a text node too). */
    private fun row(text: String) = hasText(text) and hasClickAction()

    /**
     * Waits up to 5 s for at least one clickable node with [text]; waitUntil throws when the time
     * runs out, which fails the test.
     */
    private fun awaitRow(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(row(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls for up to 5 s. Each round idles the main looper so posted work runs, then takes the
     * next intent the activity started. Robolectric removes an intent once it has been returned,
     * so a second call yields the next start, not the same one. Sleeping 10 ms lets background
     * threads progress between rounds.
     */
    private fun startedFrom(scenario: ActivityScenario<PixelSearchResultsActivity>): Intent {
        var started: Intent? = null
        val end = System.currentTimeMillis() + 5_000
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            Thread.sleep(10)
        }
        return started ?: throw AssertionError("nothing started")
    }

    @Test
    fun searchIntentOpensTheResultsWithItsQueryAndAnAppResultOpensTheApp() {
        install("com.example.notes", "Notes")
        val search = Intent(app, PixelSearchActivity::class.java).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "note")
        // The search activity forwards instead of showing results, so its start is read from the
        // application's shadow before use closes the scenario.
        val forwarded = ActivityScenario.launch<PixelSearchActivity>(search).use { shadowOf(app).nextStartedActivity }
        assertEquals(PixelSearchResultsActivity::class.java.name, forwarded.component?.className)
        assertEquals("note", forwarded.getStringExtra("query"))

        // Launching the forwarded intent unchanged checks that its extras alone are enough to show
        // results for "note".
        ActivityScenario.launch<PixelSearchResultsActivity>(forwarded).use { scenario ->
            awaitRow("Notes")
            compose.onNode(row("Notes")).performClick()
            // Only the package is checked, not which of its activities is started.
            assertEquals("com.example.notes", startedFrom(scenario).component?.packageName)
        }
    }

    @Test
    fun typingSearchesFeaturesAndSystemPagesAndAnEmptyQueryShowsNothing() {
        // One typed query is expected to yield both a feature result and a system-page result.
        results().use { scenario ->
            compose.onNode(hasText(app.getString(R.string.pixel_searchbar_placeholder))).performTextInput("Batter")
            awaitRow(app.getString(R.string.feat_batteries_title))
            compose.onNode(row(app.getString(R.string.feat_batteries_title))).performClick()
            val feature = startedFrom(scenario)
            assertEquals(FeatureSettingsActivity::class.java.name, feature.component?.className)
            // The feature extra carries the fixed key "Batteries", not the localized title, so the
            // check holds in any locale.
            assertEquals("Batteries", feature.getStringExtra("feature"))

            // The system page row can lie outside the visible part of the list, so the list with a
            // scroll-to-index action is scrolled to it before the click.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(row(app.getString(R.string.pixel_search_system_battery)))
            compose.onNode(row(app.getString(R.string.pixel_search_system_battery))).performClick()
            assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, startedFrom(scenario).action)

            // The field now holds "Batter", so the text node found by that text is the field
            // itself; clearing it empties the query.
            compose.onNode(hasText("Batter")).performTextClearance()
            compose.waitUntil(5_000) { compose.onAllNodes(row(app.getString(R.string.feat_batteries_title))).fetchSemanticsNodes().isEmpty() }
            // With an empty query neither results nor the no-results line may show, although that
            // line does appear for a query that matches nothing.
            compose.onNodeWithText(app.getString(R.string.pixel_search_no_results)).assertDoesNotExist()
        }
    }

    @Test
    fun aFrozenAppIsUnfrozenAndOpened() {
        install("com.example.maps", "Maps")
        // The app is frozen before the screen opens, so the first search already sees Maps as
        // frozen.
        FreezeManager.freezeApp(app, "com.example.maps")
        results("maps").use { scenario ->
            awaitRow(app.getString(R.string.pixel_search_frozen))
            compose.onNode(row("Maps")).performClick()
            assertEquals("com.example.maps", startedFrom(scenario).component?.packageName)
            // After the tap the package is enabled again, read from the package manager rather
            // than from the screen.
            assertTrue(pm.getApplicationInfo("com.example.maps", 0).enabled)
            // the search runs again and the app is no longer marked frozen
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(app.getString(R.string.pixel_search_frozen))).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun resultsRankEqualThenPrefixThenWordThenContainsAndLeaveOutWhatDoesNotMatch() {
        // Labels are installed as com.example.app0 to app4 in list order, which is not the
        // expected rank; "Maps" contains no "note" at all.
        listOf("Keynote", "My Notes", "Notebook", "Note", "Maps").forEachIndexed { i, label -> install("com.example.app$i", label) }
        results("note").use {
            awaitRow("Keynote")
            // For the query "note": Note equals it, Notebook starts with it, My Notes has a word
            // starting with it, and Keynote only contains it.
            val order = listOf("Note", "Notebook", "My Notes", "Keynote")
                .map { compose.onNode(row(it)).fetchSemanticsNode().boundsInRoot.top }
            // Comparing with the sorted list checks that the tops go down the screen in this
            // order; equal tops would also pass.
            assertEquals(order.sorted(), order)
            assertTrue(compose.onAllNodes(row("Maps")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun filesAreFoundOnlyWithAllFilesAccessAndOpenInAViewer() {
        // Places a file under external storage so a file result has something to find; mkdirs
        // creates Documents when it is missing.
        val file = File(Environment.getExternalStorageDirectory(), "Documents/quarterly-report.pdf")
        file.parentFile!!.mkdirs()
        file.writeText("pdf")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED denies all-files access, so the same query must end in the no-results line.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        results("quarterly").use {
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(app.getString(R.string.pixel_search_no_results))).fetchSemanticsNodes().isNotEmpty() }
        }
        // Allowing the op and opening a new results screen repeats the search with access.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        results("quarterly").use { scenario ->
            awaitRow("quarterly-report.pdf")
            compose.onNode(row("quarterly-report.pdf")).performClick()
            val view = startedFrom(scenario)
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The type can only come from the .pdf name, since the content is plain text, and the
            // data must be a content URI, not a file path.
            assertEquals("application/pdf", view.type)
            assertEquals("content", view.data?.scheme)
        }
    }
}
