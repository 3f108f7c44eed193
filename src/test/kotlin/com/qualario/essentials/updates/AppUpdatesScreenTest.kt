/*
 * The App updates screen as a user meets it, against the web stand-in playing GitHub: adding a
 * repository, refreshing and updating, editing / untracking / reading release notes, exporting and
 * importing the list, and GitHub's rate-limit and unknown-repository answers.
 */
package com.qualario.essentials.updates

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.qualario.essentials.AppUpdatesActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.TrackedRepo
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.http.WebStandIn

/**
 * Drives AppUpdatesActivity under Robolectric while `web` answers the requests for repositories,
 * releases and readmes. Each test seeds its state first: repositories and releases on `web`,
 * installed packages through the shadow package manager, and the tracked list as JSON under
 * tracked_repos in SettingsRepository. It then launches the activity and waits for texts, because
 * network results arrive asynchronously. Section headers carry a count, as in the pending label
 * followed by (1), so waiting for that text checks both which group a repository landed in and how
 * many it holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdatesScreenTest {
    /**
     * Attached to whichever activity the scenario starts; it starts none itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each access reads the current application object.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so each test gets its own WebStandIn, and
     * repositories or releases added in one test are not seen by another.
     */
    private val web = WebStandIn()

    @After
    fun closeWeb() = web.close()

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Registers a package with the shadow package manager so the screen can match a repository to
     * an installed app. nonLocalizedLabel is the label read back: Notes with com.acme.notes is
     * shown as Notes (com.acme.notes).
     */
    private fun installApp(packageName: String, label: String, versionName: String) =
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })

    /**
     * Overwrites the whole tracked list; called with no repositories it stores an empty JSON
     * array, so the screen opens on the empty message.
     */
    private fun track(vararg repos: TrackedRepo) =
        SettingsRepository(context).putString("tracked_repos", Gson().toJson(repos.toList()))

    /**
     * Polls for up to five seconds for any node containing the text as a substring, so a header
     * like Pending (1) also matches inside a longer node text.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMenu(item: Int) {
        // Opens the overflow menu of the first row that has one, so repeated calls act on
        // whichever row is first at that moment.
        compose.onAllNodesWithContentDescription(text(R.string.tracked_repo_more)).onFirst().performClick()
        compose.onNodeWithText(text(item)).performClick()
    }

    private fun search(query: String) {
        // Relies on the add sheet having exactly one text field.
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithContentDescription(text(R.string.add_repo_search)).performClick()
    }

    @Test
    fun addARepositoryShowsItsReleaseReadmeAndInstalledApp() {
        web.repository("acme", "notes", "Notes for everyone", readme = "# Notes\nTake notes offline.")
        web.release("acme", "notes", "v1.2.0")
        // Installed at 1.0.0, so the sheet can name the matching app for the searched repository.
        installApp("com.acme.notes", "Notes", "1.0.0")
        track()
        ActivityScenario.launch(AppUpdatesActivity::class.java).use {
            compose.onNodeWithText(text(R.string.msg_no_repos_tracked)).assertExists()
            compose.onNodeWithContentDescription(text(R.string.action_add)).performClick()
            search("acme/notes")
            waitFor("Take notes offline.")
            waitFor("Notes (com.acme.notes)")
            // The release line is formatted with the tag and the asset name notes.apk.
            compose.onNodeWithText(text(R.string.add_repo_release, "v1.2.0", "notes.apk")).assertExists()
            compose.onNodeWithText("Notes (com.acme.notes)").assertExists()
            compose.onNodeWithText(text(R.string.add_repo_track)).performScrollTo().performClick()
            // After Track, with 1.0.0 installed and v1.2.0 released, the repository is counted
            // under the pending header.
            waitFor(text(R.string.label_pending) + " (1)")
        }
    }

    @Test
    fun refreshMarksANewerReleasePendingAndUpdateHandsTheApkToTheInstaller() {
        web.repository("acme", "notes")
        web.release("acme", "notes", "v1.0.0")
        installApp("com.acme.notes", "Notes", "1.0.0")
        // Already tracked with latestTagName v1.0.0, which matches the installed 1.0.0, so the
        // first load counts the row as up to date.
        track(TrackedRepo("acme", "notes", mappedPackageName = "com.acme.notes", latestTagName = "v1.0.0"))
        ActivityScenario.launch(AppUpdatesActivity::class.java).use { scenario ->
            waitFor(text(R.string.label_up_to_date) + " (1)")
            // The newer release exists only on `web` until the refresh fetches it and moves the
            // row to pending.
            web.release("acme", "notes", "v1.1.0")
            compose.onNodeWithContentDescription(text(R.string.action_refresh)).performClick()
            waitFor(text(R.string.label_pending) + " (1)")
            compose.onNodeWithContentDescription(text(R.string.tracked_repo_update)).performClick()
            var installer: Intent? = null
            // The update runs asynchronously, so the test polls the activity's next started intent
            // until the installer intent appears; nextStartedActivity removes each intent it
            // returns.
            compose.waitUntil(5_000) {
                scenario.onActivity { installer = shadowOf(it).nextStartedActivity }
                installer != null
            }
            assertEquals(Intent.ACTION_VIEW, installer!!.action)
            assertEquals("application/vnd.android.package-archive", installer!!.type)
            // The APK is handed over as a content URI of the app's FileProvider under updates. The
            // file the download saved in cacheDir/updates holds the text naming the repository and
            // tag.
            assertEquals("content://com.qualario.essentials.fileprovider/updates/notes.apk", installer!!.dataString)
            assertEquals("APK notes v1.1.0", File(context.cacheDir, "updates/notes.apk").readText())
        }
    }

    @Test
    fun editUntrackAndReleaseNotesOfATrackedRepository() {
        web.repository("acme", "notes")
        web.release("acme", "notes", "v1.0.0", body = "Fixed the sync.")
        installApp("com.acme.notes", "Notes", "1.0.0")
        track(TrackedRepo("acme", "notes", mappedPackageName = "com.acme.notes", latestTagName = "v1.0.0"))
        ActivityScenario.launch(AppUpdatesActivity::class.java).use { scenario ->
            waitFor(text(R.string.label_up_to_date) + " (1)")
            // Tapping the row, labelled with owner/name and the tag, opens the update sheet with
            // the release body.
            compose.onNodeWithText("acme/notes · v1.0.0").performClick()
            waitFor("Fixed the sync.")
            compose.onNodeWithText(text(R.string.update_sheet_view_release)).performClick()
            scenario.onActivity {
                // View release starts an intent whose data is the tag's GitHub page.
                assertEquals("https://github.com/acme/notes/releases/tag/v1.0.0", shadowOf(it).nextStartedActivity.dataString)
            }

            // Edit: count pre-releases, and the next refresh offers the beta.
            web.release("acme", "notes", "v1.1.0-beta.1", prerelease = true)
            // Edit opens the sheet again for the same repository. Its one toggleable node is
            // switched, and Track saves the change.
            openMenu(R.string.action_edit)
            waitFor("Notes (com.acme.notes)")
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.add_repo_track)).performScrollTo().performClick()
            compose.onNodeWithContentDescription(text(R.string.action_refresh)).performClick()
            // With pre-releases counted, v1.1.0-beta.1 is newer than the installed 1.0.0, so the
            // refresh puts the row back under pending.
            waitFor(text(R.string.label_pending) + " (1)")

            openMenu(R.string.action_delete)
            // Deleting the only repository leaves the empty message.
            waitFor(text(R.string.msg_no_repos_tracked))
        }
    }

    @Test
    fun exportTheTrackedListAndImportItBack() {
        web.repository("acme", "notes")
        web.repository("acme", "maps")
        track(TrackedRepo("acme", "notes"), TrackedRepo("acme", "maps"))
        // A document URI that the shadow content resolver maps to an in-memory stream, so the
        // export's JSON ends up in `exported`.
        val file = Uri.parse("content://com.android.externalstorage.documents/document/tracked_repos.json")
        val exported = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(file, exported)
        ActivityScenario.launch(AppUpdatesActivity::class.java).use { scenario ->
            waitFor(text(R.string.label_not_installed) + " (2)")
            compose.onNodeWithText(text(R.string.updates_export)).performClick()
            // Export asks the system picker for a result, and pickFile answers it with the URI.
            scenario.onActivity { pickFile(it, file) }
            compose.waitForIdle()
            assertEquals(text(R.string.msg_export_success), ShadowToast.getTextOfLatestToast())

            // Two deletes, each on whichever row is first, empty the list.
            openMenu(R.string.action_delete)
            openMenu(R.string.action_delete)
            waitFor(text(R.string.msg_no_repos_tracked))
            // The exported bytes are served back as the same URI's input, so the import reads
            // exactly what the export wrote.
            shadowOf(context.contentResolver).registerInputStream(file, exported.toByteArray().inputStream())
            compose.onNodeWithText(text(R.string.updates_import)).performClick()
            scenario.onActivity { pickFile(it, file) }
            // The import restores both repositories under Not installed.
            waitFor(text(R.string.label_not_installed) + " (2)")
            assertEquals(text(R.string.msg_import_success), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun rateLimitAndUnknownRepositoryShowTheirMessages() {
        web.repository("acme", "notes")
        ActivityScenario.launch(AppUpdatesActivity::class.java).use {
            compose.onNodeWithContentDescription(text(R.string.action_add)).performClick()
            // acme/missing was never added to `web`, so the lookup ends in the not-found message.
            search("acme/missing")
            waitFor(text(R.string.error_repo_not_found))
            // From here on `web` answers with a rate limit, so even the known acme/notes shows the
            // rate-limit message.
            web.rateLimited = true
            // The field is cleared first, because performTextInput appends to what is already
            // there.
            compose.onNode(hasSetTextAction()).performTextClearance()
            search("acme/notes")
            waitFor(text(R.string.error_rate_limited))
        }
    }

    /** The system's file picker answering with [file]. */
    private fun pickFile(activity: Activity, file: Uri) {
        // Takes the pending startActivityForResult request and answers it with RESULT_OK and the
        // URI as its data.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
    }
}
