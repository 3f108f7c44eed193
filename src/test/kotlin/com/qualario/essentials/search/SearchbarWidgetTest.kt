/*
 * The search bar widget as the widget host shows it: Glance composes it into RemoteViews, which
 * the test applies to a view tree and reads or taps. Each style draws what its settings name; a tap
 * opens the results screen, or the tap activity with the tap action on, which runs the search bar
 * automations (here one that opens the search through its action); the now-playing card's
 * tap runs its callback, which opens the player. The scraper service feeds the playing track to
 * the widget and reports a widget it can't mirror; the settings screen changes the style the widget
 * draws.
 */
package com.qualario.essentials.search

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.services.widgets.PixelSearchbarWidget
import com.qualario.essentials.services.widgets.WidgetScraperService
import com.qualario.essentials.ui.activities.PixelSearchResultsActivity
import com.qualario.essentials.ui.activities.PixelSearchbarSettingsActivity
import com.qualario.essentials.ui.activities.PixelSearchbarTapActivity
import com.qualario.essentials.viewmodels.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric, so the widget's RemoteViews can be applied to real views and the
 * activities they start are recorded by the application's shadow.
 */
@RunWith(RobolectricTestRunner::class)
class SearchbarWidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Settings are written through this repository and the widget reads them when render()
     * composes it, so each render reflects the values set just before.
     */
    private val settings = SettingsRepository(app)

    /** The widget as the host shows it. */
    private fun render(): View {
        // Glance compose is a suspend call, hence runBlocking; the widget is laid out at 300 x 60
        // dp.
        val views = runBlocking { PixelSearchbarWidget().compose(app, size = DpSize(300.dp, 60.dp)) }
        // apply inflates the RemoteViews into a view tree under a FrameLayout parent, which is how
        // a host turns them into views.
        return views.apply(app, FrameLayout(app))
    }

    /**
     * Collects TextView texts depth-first in child order, so in the music style the title comes
     * before the artist; views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the innermost clickable view, as a finger on the widget would, and returns what it started. */
    private fun tap(view: View): Intent? {
        // Gathers clickable views in pre-order, each parent before its children.
        fun clickables(v: View): List<View> =
            (if (v.hasOnClickListeners()) listOf(v) else emptyList()) +
                (if (v is ViewGroup) (0 until v.childCount).flatMap { clickables(v.getChildAt(it)) } else emptyList())
        // The last view in pre-order is the deepest clickable on the last branch; last() throws if
        // nothing is clickable.
        clickables(view).last().performClick()
        val end = System.currentTimeMillis() + 5_000
        // Polls up to 5 s, idling the main looper so the click's pending work runs, and returns
        // the first recorded start; null means nothing started, and the caller's assertEquals then
        // fails.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Unlike compose.waitUntil, this idles the main looper itself, so work posted there can make
     * [condition] true; running out of time fails with "timed out".
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A session of this app that plays [title] by [artist], as the notification listener sees it. */
    private fun playing(title: String, artist: String) {
        // A new MediaSession supplies the token for the controller; the shadow then sets its
        // package, state and metadata without any real playback.
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).apply {
            setPackageName(app.packageName)
            // STATE_PLAYING at position 0 and speed 1, with skip-to-next as the only action.
            setPlaybackState(
                PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0L, 1f).setActions(PlaybackState.ACTION_SKIP_TO_NEXT).build()
            )
            setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .build()
            )
        }
        // Adding the controller to the session manager's shadow is what lets code that lists
        // active sessions find it.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    @Test
    fun eachStyleDrawsWhatItsSettingsName() {
        // Before any style is set, the widget shows only the placeholder text.
        assertEquals(listOf(app.getString(R.string.pixel_searchbar_placeholder)), texts(render()))

        settings.setPixelSearchbarType("empty")
        // The "empty" style draws no text at all.
        assertEquals(emptyList<String>(), texts(render()))

        settings.setPixelSearchbarType("date")
        settings.setPixelSearchbarDateFormat("yyyy 'week' w")
        // The expected text is formatted with the same pattern and the default locale at test
        // time.
        assertEquals(listOf(SimpleDateFormat("yyyy 'week' w", Locale.getDefault()).format(Date())), texts(render()))

        settings.setPixelSearchbarType("music")
        settings.setPixelSearchbarMusic("Clair de lune", "Debussy")
        assertEquals(listOf("Clair de lune", "Debussy"), texts(render()))

        settings.setPixelSearchbarType("widget")
        settings.setPixelSearchbarWidgetProvider("com.example.clock/com.example.clock.ClockWidget")
        // From the provider "com.example.clock/com.example.clock.ClockWidget" the widget draws
        // only ClockWidget, the last part of the class name.
        assertEquals(listOf("ClockWidget"), texts(render()))
    }

    @Test
    fun aTapOpensTheResultsOrWithTheTapActionOnTheTapActivity() {
        // With the tap action off, the tap goes straight to the results screen.
        assertEquals(PixelSearchResultsActivity::class.java.name, tap(render())?.component?.className)
        settings.setPixelSearchbarTapActionEnabled(true)
        assertEquals(PixelSearchbarTapActivity::class.java.name, tap(render())?.component?.className)
    }

    @Test
    fun theTapActivityRunsTheSearchBarAutomations() {
        DIYRepository.init(app)
        DIYRepository.addAutomation(
            Automation(type = Automation.Type.PIXEL_SEARCHBAR, actionList = listOf(Action.TurnOnIsland, Action.EssentialSearch))
        )
        ActivityScenario.launch(PixelSearchbarTapActivity::class.java).use {
            // Waiting on the island setting shows that the first action ran; the start of the
            // results is read only after that.
            await { settings.getBoolean(MainViewModel.KEY_ISLAND_ENABLED) }
            val search = shadowOf(app).nextStartedActivity
            assertEquals(PixelSearchResultsActivity::class.java.name, search?.component?.className)
            // Masking the flags with FLAG_ACTIVITY_NEW_TASK tests that flag alone, whatever other
            // flags are set.
            assertTrue(search!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun theNowPlayingCardTapRunsItsCallbackWhichOpensThePlayer() {
        playing("Clair de lune", "Debussy")
        settings.setPixelSearchbarType("music")
        // The title and artist saved in the settings match those of the playing session.
        settings.setPixelSearchbarMusic("Clair de lune", "Debussy")
        // the session belongs to this app, so the player opened is this app's launcher activity
        assertEquals(MainActivity::class.java.name, tap(render())?.component?.className)
    }

    @Test
    fun theScraperFeedsThePlayingTrackAndReportsAWidgetItCannotMirror() {
        playing("Gymnopédie No. 1", "Satie")
        settings.setPixelSearchbarType("music")
        // startCommand(0, 1) passes no flags and start id 1; the track reaches the settings only
        // later, hence the await.
        Robolectric.buildService(WidgetScraperService::class.java).create().startCommand(0, 1)
        await { settings.getPixelSearchbarMusicTitle() == "Gymnopédie No. 1" }
        // Once the track is saved, the render shows the scraped title and artist.
        assertEquals(listOf("Gymnopédie No. 1", "Satie"), texts(render()))

        settings.setPixelSearchbarType("widget")
        settings.setPixelSearchbarWidgetProvider("com.example.clock/com.example.clock.ClockWidget")
        // A second service instance with the widget style set; isUnsupported is read right after
        // startCommand, without waiting.
        Robolectric.buildService(WidgetScraperService::class.java).create().startCommand(0, 1)
        assertTrue(WidgetScraperService.isUnsupported())
        // The unsupported text is the format string filled with ClockWidget, the short name of the
        // provider.
        assertEquals(listOf(app.getString(R.string.pixel_searchbar_widget_unsupported, "ClockWidget")), texts(render()))
    }

    @Test
    fun theSettingsScreenChangesTheStyleAndTheWidgetDrawsIt() {
        ActivityScenario.launch(PixelSearchbarSettingsActivity::class.java).use {
            // Choosing the date style saves it; the write is awaited before the scenario closes.
            compose.onNodeWithText(app.getString(R.string.pixel_searchbar_style_date)).performClick()
            await { settings.getPixelSearchbarType() == "date" }
        }
        // The test sets no date format, so the expected date uses whatever format the repository
        // returns.
        val today = SimpleDateFormat(settings.getPixelSearchbarDateFormat(), Locale.getDefault()).format(Date())
        assertEquals(listOf(today), texts(render()))
    }
}
