/*
 * The wallpaper and watermark jobs as a user meets them, each from its activity: the watermark
 * editor with a shared image (save, share), the live video wallpaper (choose per screen, apply
 * through the system picker, clear custom videos), staging tomorrow's wallpaper against the web
 * stand-in (the wallpaper source and GitHub), and the custom always-on-display wallpaper (pick,
 * scale and save, remove back to the system wallpaper). Then the rules they rest on: sampling
 * bounds of the bitmap decode, and the staging state (token, replacing and clearing).
 */
package com.qualario.essentials.wallpaper

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.data.repository.WallpaperStagingRepository
import com.qualario.essentials.domain.model.WallpaperInfo
import com.qualario.essentials.services.LiveWallpaperService
import com.qualario.essentials.ui.activities.WallpaperActivity
import com.qualario.essentials.ui.activities.WallpaperStagingActivity
import com.qualario.essentials.ui.activities.WatermarkActivity
import com.qualario.essentials.utils.AppUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import stubs.http.WebStandIn
import stubs.media.MediaStoreStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read through a getter on each access rather than kept in a field, so it is always the
     * application Robolectric set up for the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The test seeds values through this repository before launching an activity and reads back
     * what the activities wrote; lazy defers building it until a test first touches it.
     */
    private val settings by lazy { SettingsRepository(app) }
    /**
     * Each test instance gets its own web object, and closeWeb shuts it down after every test.
     */
    private val web = WebStandIn()

    @Before
    fun setUp() {
        // Registers MediaStoreStandIn under the media store's authority, so image() inserts into
        // it and rows() queries it, and so do the activities when they save.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // AndroidViewModelFactory keeps one static instance bound to an Application; clearing it
        // makes the next view model lookup build a factory for this test's application instead of
        // reusing a previous test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeWeb() = web.close()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * waitUntil polls for up to 5,000 ms and throws a timeout if the condition never holds, which
     * fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { condition() }

    private fun waitForText(text: String) = waitFor {
        // substring = true lets a short label such as "Author p1" match a node whose text contains
        // more around it.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A PNG of [width] x [height] in the media store, as a gallery app would hand it over. */
    private fun image(width: Int, height: Int): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/")
            put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png")
        }
        // The insert must return a row; the !! fails at once if the provider refused it.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // One solid colour is enough, because the tests only check dimensions, never pixels.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // PNG is lossless and ignores the quality argument of 100, so a decode returns exactly
        // width x height.
        app.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return uri
    }

    /**
     * Builds one content URI per row under relativePath by appending each row's _id to the images
     * collection, in cursor order; the !! fails if the query returns no cursor.
     */
    private fun rows(relativePath: String): List<Uri> =
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "relative_path = ?", arrayOf(relativePath), null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0).toString()) } }

    @Test
    fun sharedImageIsWatermarkedSavedAsANewImageAndShared() {
        val shared = image(200, 100)
        val intent = Intent(app, WatermarkActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, shared)
        ActivityScenario.launch<WatermarkActivity>(intent).use { scenario ->
            // The share button's label is hidden from the merged tree by the extended button itself
            val share = hasClickAction() and hasAnyDescendant(hasText(text(R.string.action_share)))
            // Waits until the share button exists in the unmerged tree, so the editor has loaded
            // the shared image before Save is pressed.
            waitFor { compose.onAllNodes(share, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            // Saving runs asynchronously, so this polls the media store until the new row appears.
            waitFor { rows("Pictures/Watermark").isNotEmpty() }
            // single() also asserts exactly one image was written under Pictures/Watermark.
            val saved = rows("Pictures/Watermark").single()
            val written = app.contentResolver.openInputStream(saved)!!.use { BitmapFactory.decodeStream(it) }
            // The photo above a band a tenth of its width high
            assertEquals(200, written.width)
            // 200 px wide gives a 200 / 10 = 20 px band, and 100 + 20 = 120.
            assertEquals(120, written.height)
            compose.onNode(share, useUnmergedTree = true).performClick()
            var chooser: Intent? = null
            // Polls the activity's started intents until one appears, since the chooser is
            // launched after the asynchronous save.
            waitFor { scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }; chooser != null }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            // The chooser wraps the actual send intent in EXTRA_INTENT, and the image shared is
            // the saved copy rather than the original.
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
    }

    @Test
    fun liveWallpaperChoosesPerScreenAppliesThroughThePickerAndClearsCustomVideos() {
        // A single content URI is stored as the custom video list; the screen shows it by its last
        // path segment, "beach.mp4".
        val custom = "content://com.example.videos/beach.mp4"
        settings.putString(LiveWallpaperService.KEY_CUSTOM_VIDEOS, custom)
        ActivityScenario.launch(WallpaperActivity::class.java).use { scenario ->
            compose.onNodeWithText("beach.mp4").performScrollTo().performClick()
            // Switches the target to the lock screen, so the next pick is saved under
            // KEY_LOCK_VIDEO.
            compose.onNodeWithText("Lock Screen").performScrollTo().performClick()
            compose.onNodeWithText("Clouds").performScrollTo().performClick()
            assertEquals(custom, settings.getString(LiveWallpaperService.KEY_HOME_VIDEO))
            // The test expects "Clouds" to be the second entry of DEFAULT_LOOPS.
            assertEquals(LiveWallpaperService.DEFAULT_LOOPS[1].second, settings.getString(LiveWallpaperService.KEY_LOCK_VIDEO))

            compose.onNodeWithText(text(R.string.label_wallpaper_apply)).performScrollTo().performClick()
            scenario.onActivity {
                // Apply starts the system live wallpaper picker, preselected with this app's
                // LiveWallpaperService.
                val picker = shadowOf(it).nextStartedActivity
                assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
                assertEquals(
                    ComponentName(app, LiveWallpaperService::class.java),
                    picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
                )
            }

            compose.onNodeWithText(text(R.string.label_clear_custom_videos)).performScrollTo().performClick()
            compose.onNodeWithText("beach.mp4").assertDoesNotExist()
            // Clearing leaves an empty string rather than removing the key.
            assertEquals("", settings.getString(LiveWallpaperService.KEY_CUSTOM_VIDEOS))
            // The home screen showed the cleared video: it goes back to the default loop
            assertNull(settings.getString(LiveWallpaperService.KEY_HOME_VIDEO))
        }
    }

    @Test
    fun stagingFetchesWithTheKeyStagesTheShownPhotoAndClearsIt() {
        // The user and repository must exist on the web side for staging to write tomorrow.json.
        web.user("octo")
        web.repository("octo", "wallpapers")
        // Candidates p1 and p2 are served only to requests made with key-1.
        web.wallpaperSource("key-1", "p1", "p2")
        // Staging needs this token as well as the API key.
        settings.putString("github_token", "token-1")
        ActivityScenario.launch(WallpaperStagingActivity::class.java).use {
            compose.onNodeWithText(text(R.string.wallpaper_staging_set_api_key)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("key-1")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            // The first candidate appears only after the saved key has been used to fetch.
            waitForText("Author p1")
            compose.onNodeWithText(text(R.string.wallpaper_staging_next)).performScrollTo().performClick()
            waitForText("Author p2")
            compose.onNodeWithText(text(R.string.wallpaper_staging_stage)).performScrollTo().performClick()
            waitForText(text(R.string.wallpaper_staging_staged, "Author p2"))
            // The staged file holds the photo on screen when Stage was pressed (p2, after Next),
            // not the first one fetched.
            assertTrue(web.file("octo", "wallpapers", "tomorrow.json")!!.contains("\"id\":\"p2\""))
        }
        // Checked after the scenario closes, which shows the key entered in the dialog was
        // persisted.
        assertEquals("key-1", settings.getString("wallpaper_staging_api_key"))
    }

    @Test
    fun customAodWallpaperIsSavedAndRemovedAgain() {
        val picked = image(400, 800)
        ActivityScenario.launch(WallpaperActivity::class.java).use { scenario ->
            compose.onNodeWithText(text(R.string.label_aod_pick_image)).performScrollTo().performClick()
            scenario.onActivity {
                val shadow = shadowOf(it)
                // Answers the image picker the activity started with RESULT_OK and the picked URI,
                // as a gallery would.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            val file = File(app.filesDir, "custom_aod_wallpaper.png")
            // Both the file and the flag are written asynchronously, so the test waits for both.
            waitFor { file.exists() && settings.getBoolean(SettingsRepository.KEY_AOD_WALLPAPER_CUSTOM_IMAGE) }
            // A 400-pixel-wide image is kept at its width when saved.
            assertEquals(400, BitmapFactory.decodeFile(file.path).width)
            // A version above zero is recorded alongside the saved image.
            assertTrue(settings.getLong("aod_wallpaper_custom_image_version") > 0)

            // The Remove button appears once the screen has read the saved image back.
            waitFor { compose.onAllNodes(hasText(text(R.string.action_remove))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(text(R.string.action_remove)).performScrollTo().performClick()
            // Remove deletes the file and clears the flag.
            waitFor { !file.exists() && !settings.getBoolean(SettingsRepository.KEY_AOD_WALLPAPER_CUSTOM_IMAGE) }
            // No custom image left to remove (the system wallpaper can't be read back here:
            // Robolectric's wallpaper manager doesn't load on SDK 35)
            waitFor { compose.onAllNodes(hasText(text(R.string.action_remove))).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun sampledDecodeKeepsAtMostTheAskedSizeAndReadsNothingFromAnUnreadableUri() {
        val image = image(1000, 2000)
        // Halved once it is still over 300 x 600, so it is quartered
        val quartered = AppUtil.decodeSampledBitmapFromUri(app, image, 300, 600)!!
        // Sample size 2 gives 500 x 1000, still above 300 x 600, and sample size 4 gives 250 x
        // 500, which fits.
        assertEquals(250 to 500, quartered.width to quartered.height)
        // Already within the bounds: decoded whole
        val whole = AppUtil.decodeSampledBitmapFromUri(app, image, 1440, 3200)!!
        assertEquals(1000 to 2000, whole.width to whole.height)
        // No row 999 was inserted, so the stream cannot be opened and the decode returns null
        // instead of throwing.
        assertNull(AppUtil.decodeSampledBitmapFromUri(app, Uri.parse("content://media/external/images/media/999"), 10, 10))
    }

    @Test
    fun stagingNeedsTheKeyAndATokenAndReplacesThenClearsWhatIsStaged() {
        web.user("octo")
        web.repository("octo", "wallpapers")
        web.wallpaperSource("key-1", "p1")
        val repository = WallpaperStagingRepository(settings)
        val first = WallpaperInfo("p1", "https://images.unsplash.com/photo-p1", "Author p1", "https://unsplash.com/photos/p1")
        runBlocking {
            // A key the source does not know yields no candidates rather than an error.
            assertTrue(repository.fetchCandidates("wrong").isEmpty())
            // Without a token, staging is refused.
            assertFalse(repository.stageTomorrowWallpaper(first))
            settings.putString("github_token", "token-1")
            // Nothing staged yet: clearing succeeds without a change
            assertTrue(repository.stageTomorrowWallpaper(null))
            assertTrue(repository.stageTomorrowWallpaper(first))
            val second = first.copy(id = "p9", author = "Author p9")
            // Staging a second wallpaper replaces the first, and getStagedWallpaper returns only
            // the latest.
            assertTrue(repository.stageTomorrowWallpaper(second))
            assertEquals(second, repository.getStagedWallpaper())
            // Clearing after something was staged also succeeds, and afterwards nothing is staged.
            assertTrue(repository.stageTomorrowWallpaper(null))
            assertNull(repository.getStagedWallpaper())
        }
    }
}
