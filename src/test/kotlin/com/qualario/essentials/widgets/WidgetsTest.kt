/*
 * The home-screen widgets as Glance draws them and as their parts are started: the QS-tiles
 * widget lists the app's tiles with label and subtitle and a tap runs the tile's click through its
 * callback; the favourites widget shows the pinned features and a card's tap opens that feature's
 * settings; the widget stack is filled
 * from its configure step (picker, binding), shows what a picked widget's app sends, and says when
 * a widget can't be shown. Also the binding the user refuses and the empty favourites.
 */
package com.qualario.essentials.widgets

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.widget.RemoteViews
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.tiles.SmartPixelsTileService
import com.qualario.essentials.services.widgets.FavoritesWidget
import com.qualario.essentials.services.widgets.QsTileClickActionCallback
import com.qualario.essentials.services.widgets.QsTilesWidget
import com.qualario.essentials.services.widgets.QsTilesWidgetReceiver
import com.qualario.essentials.services.widgets.StackHost
import com.qualario.essentials.services.widgets.WidgetStackWidget
import com.qualario.essentials.ui.activities.WidgetStackConfigureActivity
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The empty rule starts no activity; the tests launch WidgetStackConfigureActivity themselves,
     * and the rule finds its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Providers and bindings added to this shadow are what the widget code sees through
     * AppWidgetManager.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * A synchronous executor runs any work that the widget code enqueues at once on the calling
     * thread.
     */
    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    /**
     * The label set on the provider's activity info is the name a picker shows for the widget,
     * such as Big clock below.
     */
    private fun provider(component: ComponentName, label: String) = AppWidgetProviderInfo().apply {
        provider = component
        providerInfo = ActivityInfo().apply {
            packageName = component.packageName
            name = component.className
            nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        }
    }

    @Test
    fun qsTilesWidgetListsTheTilesAndATapRunsTheTile() {
        // Robolectric keeps secure settings in memory, so the test can write this one directly
        // before the tiles are rendered.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.A")
        val texts = QsTilesWidget().render(app).texts()
        // The smart pixels tile shows its off subtitle because nothing has turned it on yet.
        assertTrue(texts.containsAll(listOf(app.getString(R.string.feat_smart_pixels_title), app.getString(R.string.off))))
        assertTrue(texts.contains(app.getString(R.string.tile_stay_awake)))

        // The callback needs a GlanceId, and getGlanceIdBy only maps an appwidget id that is bound
        // to this app's receiver.
        val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(placeQsTilesWidget(3))
        runBlocking {
            // Calling the callback directly stands in for the tap; the service class name in the
            // parameters chooses which tile's click runs.
            QsTileClickActionCallback().onAction(
                app, glanceId,
                actionParametersOf(QsTileClickActionCallback.SERVICE_CLASS_KEY to SmartPixelsTileService::class.java.name)
            )
        }
        // The click turned the stored setting on, and a fresh render then shows the on subtitle.
        assertTrue(SettingsRepository(app).getBoolean("smart_pixels_enabled"))
        assertTrue(QsTilesWidget().render(app).texts().contains(app.getString(R.string.on)))
    }

    /** Places a QS-tiles widget under [id], as the launcher does. */
    private fun placeQsTilesWidget(id: Int): Int {
        val component = ComponentName(app, QsTilesWidgetReceiver::class.java)
        widgets.addInstalledProvider(provider(component, "QS tiles"))
        // Binding ties the id to QsTilesWidgetReceiver, which the GlanceId lookup checks.
        widgets.bindAppWidgetId(id, component)
        return id
    }

    @Test
    fun favoritesWidgetShowsThePinsAndACardOpensItsFeature() {
        // Pins are stored as one comma-separated string of feature names, in the order the cards
        // appear.
        SettingsRepository(app).putString(MainViewModel.KEY_PINNED_FEATURES, "Smart pixels,Widget stack")
        val texts = FavoritesWidget().render(app).texts()
        assertTrue(texts.containsAll(listOf(app.getString(R.string.feat_smart_pixels_title), app.getString(R.string.feat_widget_stack_title))))

        // Tap intents are wrapped, so nested() unwraps them; only those aimed at
        // FeatureSettingsActivity are kept, and the feature extra names the feature to open.
        val opened = FavoritesWidget().tapIntents(app).flatMap { it.nested() }
            .filter { it.component?.className == FeatureSettingsActivity::class.java.name }
            .map { it.getStringExtra("feature") }
        // One intent per card, in pin order.
        assertEquals(listOf("Smart pixels", "Widget stack"), opened)
    }

    @Test
    fun favoritesWidgetWithoutPinsSaysHowToPin() {
        // With no pins, the empty hint is the only text drawn: no cards appear.
        assertEquals(listOf(app.getString(R.string.favorites_widget_empty)), FavoritesWidget().render(app).texts())
    }

    /** The intent and every intent its extras carry (Glance wraps list taps in a trampoline). */
    private fun Intent.nested(): List<Intent> = listOf(this) +
        (extras?.keySet().orEmpty()).mapNotNull { key -> @Suppress("DEPRECATION") extras?.get(key) as? Intent }.flatMap { it.nested() }

    @Test
    fun widgetStackIsFilledFromItsConfigureStepAndShowsThePickedWidget() {
        // The clock package and its provider must exist for the picker to list Clock app and then
        // Big clock.
        installClockApp()
        // Binding is allowed, so picking a widget binds it directly with no system prompt, unlike
        // the next test.
        widgets.setAllowedToBindAppWidgets(true)
        // The stack's host hands out id 7, so the test can predict which id gets stored.
        shadowOf(StackHost.host(app)).setAppWidgetIdToAllocate(7)
        // 42 is the id of the stack widget itself, which the configure step must return in its
        // result.
        val scenario = ActivityScenario.launchActivityForResult<WidgetStackConfigureActivity>(
            Intent(app, WidgetStackConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)
        )
        compose.onNodeWithText(app.getString(R.string.widget_stack_add_widget)).performClick()
        // The picker's list of apps appears after a delay, so the test waits up to five seconds
        // for it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Clock app").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Clock app").performClick()
        compose.onNodeWithText("Big clock").performClick()
        // The new binding's id is saved as the stack's only entry.
        assertEquals(listOf(7), StackHost.stackIds(app))
        // No views from the clock yet: the configure step says so within its next poll.
        val note = app.getString(R.string.widget_stack_unsupported, "Big clock")
        // Polling for the note waits until the configure step has checked for views and found
        // none.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(note).fetchSemanticsNodes().isNotEmpty() }

        // The host hands the clock's views to the stack, as the system does on each update.
        StackHost.onViews(app, 7, RemoteViews(app.packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, "12:00")
        })
        // Once the host has views for id 7, the stack draws the clock's text in place of the note.
        val shown = WidgetStackWidget().render(app).texts()
        assertTrue(shown.contains("12:00"))
        assertFalse(shown.contains(note))

        // Clearing the views brings the note back.
        StackHost.onViews(app, 7, null)
        assertTrue(WidgetStackWidget().render(app).texts().contains(note))

        compose.onNodeWithText(app.getString(R.string.widget_stack_done)).performClick()
        // Done finishes with RESULT_OK and echoes id 42, as the configure result must.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(42, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun aBindingTheAppMayNotMakeAsksTheSystemAndARefusalLeavesTheStackAlone() {
        installClockApp()
        widgets.setAllowedToBindAppWidgets(false)
        shadowOf(StackHost.host(app)).setAppWidgetIdToAllocate(9)
        // Launched without an appwidget id extra, since this test checks only the bind request.
        val scenario = ActivityScenario.launch(WidgetStackConfigureActivity::class.java)
        compose.onNodeWithText(app.getString(R.string.widget_stack_add_widget)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Clock app").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Clock app").performClick()
        compose.onNodeWithText("Big clock").performClick()
        // Binding is not allowed, so the activity asks the system with ACTION_APPWIDGET_BIND for a
        // result, carrying the allocated id 9.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, asked.intent.action)
            assertEquals(9, asked.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            // A canceled result stands in for the user refusing.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        }
        // After the refusal nothing is stored, and the add button is still offered.
        assertTrue(StackHost.stackIds(app).isEmpty())
        assertNotNull(compose.onNodeWithText(app.getString(R.string.widget_stack_add_widget)))
    }

    private fun installClockApp() {
        // The application label Clock app is the app name the picker lists.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.clock"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.clock"
                nonLocalizedLabel = "Clock app"
            }
        })
        widgets.addInstalledProvider(provider(ComponentName("com.example.clock", "com.example.clock.ClockWidget"), "Big clock"))
    }
}
