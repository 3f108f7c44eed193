/*
 * Backups as the user reaches them, against the media provider stand-in's Downloads: choosing a
 * schedule in Settings queues the periodic backup, whose worker writes an essentials-config file
 * that the import sheet lists and restores; "Your Android" writes the app list to the document the
 * user picks. Rules: export then import gives the same settings without the token; import refuses
 * a file that is no export; the list holds the newest ten backups only.
 */
package com.qualario.essentials.backup

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.SettingsActivity
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.AutoBackupManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.media.MediaStoreStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * RobolectricTestRunner gives these tests a shadowed Android framework, so the content provider,
 * WorkManager, the activities, their results and the toasts all run inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    /**
     * The empty compose rule owns no activity; each test launches its own through
     * ActivityScenario, and the rule finds that activity's Compose hierarchy for the node lookups
     * and clicks.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The tests write through this repository to set up state and read through it to check what
     * the screen or an import changed; its prefs field takes edit, commit, clear and all.
     */
    private val settings = SettingsRepository(app)

    @Before
    fun setUp() {
        // Registers MediaStoreStandIn under the MediaStore authority, so MediaStore inserts and
        // queries from the app and from this test reach it; listBackups reads its Downloads.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // SynchronousExecutor runs each worker on the thread that enqueues it, and the test
        // WorkManager is set up fresh for each test, so no earlier test's work is still listed.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun aDailyBackupIsWrittenListedAndRestoredFromSettings() {
        // Sets a known value before the backup is written, so the restore has something to bring
        // back: true here, false at the import step, then true again once restored.
        settings.putBoolean("pitch_black_theme_enabled", true)
        ActivityScenario.launch(SettingsActivity::class.java).use {
            // Scrolls the settings list until the auto backup entry is laid out, then opens its
            // choices.
            compose.onNodeWithText(app.getString(R.string.auto_backup_title)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.auto_backup_daily)).performClick()
            // The mode is not read once straight after the click; the test polls it for up to
            // 5,000 ms.
            compose.waitUntil(5_000) { AutoBackupManager.getMode(app) == AutoBackupManager.MODE_DAILY }
            // single() fails unless exactly one work entry exists under the unique name
            // auto_backup_work.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_backup_work").get().single()
            // ENQUEUED rather than SUCCEEDED, because periodic work goes back to ENQUEUED after
            // each run and never ends in SUCCEEDED.
            assertEquals(WorkInfo.State.ENQUEUED, work.state)

            // the test's WorkManager runs periodic work as soon as it is queued
            val backup = AutoBackupManager.listBackups(app).single()
            // The name must be essentials-config-, eight digits, a dash, six digits and .json,
            // with nothing before or after.
            assertTrue(backup.name.matches(Regex("essentials-config-\\d{8}-\\d{6}\\.json")))

            // Turning the value off makes a successful restore visible as it turning back on.
            settings.putBoolean("pitch_black_theme_enabled", false)
            compose.onNodeWithText(app.getString(R.string.settings_import_title)).performScrollTo().performClick()
            // Polls the semantics tree until a node shows the backup's file name; onNodeWithText
            // would fail at once while the sheet's list is still empty.
            compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(backup.name)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(backup.name).performClick()
            // The value coming back to true is the proof that the tapped file was read and
            // applied.
            compose.waitUntil(5_000) { settings.getBoolean("pitch_black_theme_enabled") }
            // ShadowToast keeps the most recent toast; the success message must be the last one
            // shown.
            assertEquals(app.getString(R.string.msg_import_success), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun yourAndroidExportsTheAppListToThePickedDocument() {
        // Deletes any earlier file, so the read after the scenario can only see what this run
        // wrote; delete on a missing file just returns false.
        val file = File(app.cacheDir, "apps.json").apply { delete() }
        ActivityScenario.launch<FeatureSettingsActivity>(
            Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Your Android")
        ).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.your_android_export_app_list)).performClick()
            // the document picker's part: the user picks a file
            scenario.onActivity {
                // The shadow records startActivityForResult calls instead of launching them; this
                // takes the request that the export button made.
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                // Hands RESULT_OK with a file Uri in the cache folder to the activity's result
                // callback, as if the user had picked a document; the app then writes the list to
                // that Uri.
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            val end = System.currentTimeMillis() + 5_000
            // Loops until any toast appears or 5,000 ms pass; it stops either way, and the next
            // assertion tells which.
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs what was posted to it, such as the toast; the short
                // sleep gives other threads time between rounds.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertEquals(app.getString(R.string.msg_backup_app_list_success), ShadowToast.getTextOfLatestToast())
        }
        val list = JsonParser.parseString(file.readText()).asJsonObject
        // totalApps must equal the length of the apps array in the same file.
        assertEquals(list.getAsJsonArray("apps").size(), list.get("totalApps").asInt)
        assertEquals(android.os.Build.MODEL, list.getAsJsonObject("deviceInfo").get("model").asString)
    }

    @Test
    fun settingsExportedThenImportedComeBackTheSameWithoutTheToken() {
        settings.putBoolean("flag", true)
        settings.putInt("count", 3)
        settings.putLong("when", 1L shl 40)
        settings.putString("github_token", "secret")
        // Float and string-set values are written straight to prefs and committed, so the round
        // trip also covers those types.
        settings.prefs.edit().putFloat("level", 0.5f).putStringSet("apps", setOf("a", "b")).commit()
        // The export is kept as bytes so it can be fed to importConfigs twice below.
        val file = ByteArrayOutputStream().also { settings.exportConfigs(it) }.toByteArray()
        // The expected state is everything exported except github_token; toMap and minus build a
        // new map, so the clear below does not change it.
        val before = settings.prefs.all.toMap() - "github_token"
        // After the clear only count is stored, and as 9, so each import below shows by count
        // whether it wrote anything.
        settings.prefs.edit().clear().putInt("count", 9).commit()

        // "[1,2]" is valid JSON but an array, not an export object: import returns false, and
        // count still being 9 shows nothing was written.
        assertFalse(settings.importConfigs(ByteArrayInputStream("[1,2]".toByteArray()), true))
        assertEquals(9, settings.getInt("count"))
        // With false as the second argument the real export is accepted, yet count stays 9, so
        // that call leaves the stored settings as they were.
        assertTrue(settings.importConfigs(ByteArrayInputStream(file), false))
        assertEquals(9, settings.getInt("count"))
        assertTrue(settings.importConfigs(ByteArrayInputStream(file), true))
        // Equality with the saved map means every key and type came back, count was 3 again
        // instead of 9, and no other key was left.
        assertEquals(before, settings.prefs.all.toMap())
        assertNull(settings.getString("github_token"))
    }

    @Test
    fun theImportListHoldsTheNewestTenBackupsOnly() {
        settings.putString(AutoBackupManager.KEY_MODE, AutoBackupManager.MODE_WEEKLY)
        // Twelve files with modified times 1,001 to 1,012, so essentials-config-12.json is the
        // newest and essentials-config-1.json the oldest.
        for (i in 1..12) {
            app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "essentials-config-$i.json")
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/essentials-backups")
                put(MediaStore.Downloads.DATE_MODIFIED, 1_000L + i)
            })
        }
        // notes.json sits in the same folder and has the newest time of all, 5,000, so only its
        // name can keep it off the list.
        app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, "notes.json")
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/essentials-backups")
            put(MediaStore.Downloads.DATE_MODIFIED, 5_000L)
        })
        // Ten names from 12 down to 3, newest first: 1 and 2 drop as the oldest, and notes.json is
        // left out.
        assertEquals((12 downTo 3).map { "essentials-config-$it.json" }, AutoBackupManager.listBackups(app).map { it.name })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
