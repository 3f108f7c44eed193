/*
 * The Batteries widget's jobs as the home screen runs them: the widget host binds a widget and
 * sends the receiver its broadcasts, the receiver writes the widget's state, and the widget is
 * rendered to RemoteViews and applied, as the host does, to read back which rings it draws. The
 * phone's battery and the bonded Bluetooth devices come from Robolectric's shadows.
 */
package com.qualario.essentials.batteries

import android.Manifest
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.widgets.BatteriesWidget
import com.qualario.essentials.services.widgets.BatteriesWidgetReceiver
import com.qualario.essentials.ui.activities.BatteriesWidgetConfigureActivity
import com.qualario.essentials.utils.BluetoothDeviceIcons
import com.qualario.essentials.utils.BluetoothDeviceOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric shadows the app widget manager, the battery, Bluetooth and the activities, so the
 * widget's broadcasts and rendering run inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BatteriesWidgetJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsRepository(app)
    /**
     * A getter, so each read blocks on Glance to look up the GlanceId of app widget id 7, which
     * placeWidget binds.
     */
    private val glanceId get() = runBlocking { GlanceAppWidgetManager(app).getGlanceIdBy(WIDGET_ID) }

    /**
     * Installs the receiver as a widget provider and binds id 7 to it before each test, as a host
     * does once a widget is placed.
     */
    @Before
    fun placeWidget() {
        val provider = ComponentName(app, BatteriesWidgetReceiver::class.java)
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        awm.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        awm.bindAppWidgetId(WIDGET_ID, provider)
        // Granted so the app may read the bonded devices and their battery through the Bluetooth
        // API.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Each test starts with the phone at 57% and charging, the state behind the phone ring and
        // its bolt badge.
        phone(level = 57, charging = true)
        // Glance keeps each widget's state store open for the whole JVM; start from an empty one.
        runBlocking { updateAppWidgetState(app, glanceId) { it.clear() } }
    }

    /**
     * Sets the capacity and status that BatteryManager reports; charging false gives
     * BATTERY_STATUS_DISCHARGING.
     */
    private fun phone(level: Int, charging: Boolean) {
        val bm = shadowOf(app.getSystemService(BatteryManager::class.java))
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
        bm.setIntProperty(
            BatteryManager.BATTERY_PROPERTY_STATUS,
            if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
        )
    }

    /** Bonds [devices] to an enabled adapter, as the Bluetooth settings would. */
    private fun bond(vararg devices: BluetoothDevice) {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // Replaces the whole bonded set, so a device left out of this call is no longer bonded.
        shadowOf(adapter).setBondedDevices(devices.toSet())
    }

    /**
     * A level of -1 means the device reports no overall level; parts, in the order left, right,
     * case, are each written as metadata keys 10, 11 and 12 holding the number as text.
     */
    private fun device(address: String, name: String, level: Int, parts: List<Int>? = null): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { d ->
            val shadow = Shadow.extract<ShadowBluetoothDevice>(d)
            shadow.setName(name)
            shadow.setBatteryLevel(level)
            // setMetadata is called through reflection, as the shadow is used here without a typed
            // way to call it.
            parts?.forEachIndexed { i, v -> ReflectionHelpers.callInstanceMethod<Boolean>(d, "setMetadata",
                ReflectionHelpers.ClassParameter(Int::class.javaPrimitiveType, 10 + i),
                ReflectionHelpers.ClassParameter(ByteArray::class.java, v.toString().toByteArray())) }
        }

    /** Sends [action] to the receiver and lets its work finish, until the widget's state has [key]. */
    private fun broadcast(action: String, key: Preferences.Key<*> = stringPreferencesKey("bluetooth_devices_battery")) {
        // The explicit component sends the intent to this receiver only, as the host does with its
        // widget broadcasts.
        app.sendBroadcast(Intent(action).setComponent(ComponentName(app, BatteriesWidgetReceiver::class.java)))
        // Up to 300 rounds of 20 ms, about six seconds, idling the main looper before each look at
        // the state.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (state()[key] != null) return
            Thread.sleep(20)
        }
        // Fails the test if the key was never written.
        error("the receiver never wrote $key")
    }

    /**
     * Reads the Preferences that Glance keeps for this widget, the state the receiver writes and
     * the widget draws from.
     */
    private fun state(): Preferences = runBlocking { getAppWidgetState(app, PreferencesGlanceStateDefinition, glanceId) }

    /** The widget as the host shows it: its RemoteViews for [size], applied to a view tree. */
    private fun render(size: DpSize = DpSize(300.dp, 200.dp)): View {
        // Renders the widget to RemoteViews for the given size, 300 by 200 dp unless stated.
        val views = runBlocking { BatteriesWidget().compose(app, glanceId, size = size) }
        // Inflates the RemoteViews into a FrameLayout parent, as the host does, so the real view
        // tree can be searched.
        return views.apply(app, FrameLayout(app))
    }

    /**
     * Collects every ImageView depth first in child order, which keeps the widget's ring order.
     */
    private fun images(v: View): List<ImageView> = when (v) {
        is ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The drawables the rings show (device icons and badges), in the widget's order. */
    private fun ringIcons(root: View): List<String> = images(root)
        .map { ReflectionHelpers.getField<Int>(it, "mResource") }
        .filter { it != 0 }
        .map { app.resources.getResourceEntryName(it) }
        .filter { it.startsWith("rounded_") }

    /**
     * Turns a drawable id into its resource entry name, the form ringIcons returns.
     */
    private fun name(res: Int) = app.resources.getResourceEntryName(res)

    @Test
    fun widgetDrawsPhoneDevicesAndMacInSavedOrderWithoutHiddenCappedAndOpensDetails() {
        settings.putBoolean(SettingsRepository.KEY_SHOW_BLUETOOTH_DEVICES, true)
        settings.putBoolean(SettingsRepository.KEY_BATTERY_SEPARATE_CHANNELS, true)
        // A maximum of five devices; the buds take up to three rings, so the cap cuts among them.
        settings.putInt(SettingsRepository.KEY_BATTERY_WIDGET_MAX_DEVICES, 5)
        settings.putBoolean("airsync_connection_enabled", true)
        settings.putBoolean("airsync_mac_connected", true)
        // The Mac is shown only with both the connection and the connected flags on; its level is
        // 33.
        settings.putInt("mac_battery_level", 33)
        // Four devices: buds split into 80, 60 and 40, a headset at 70, a speaker at 50, and one
        // without any level.
        bond(
            device(BUDS, "Pixel Buds", -1, parts = listOf(80, 60, 40)),
            device(HEADSET, "WH-1000XM4", 70),
            device(SPEAKER, "JBL Flip", 50),
            device("00:11:22:33:44:04", "No level", -1)
        )
        // __mac and __phone stand for the Mac and the phone in the saved order; the speaker comes
        // after the separator, so it is hidden.
        BluetoothDeviceOrder.save(app, listOf("__mac", "__phone", HEADSET, BUDS, "|", SPEAKER))

        // The update broadcast makes the receiver write the devices' battery into the widget's
        // state before rendering.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        val root = render()

        // The Mac, the charging phone (bolt), the headset, then the buds' left and right: the
        // case is the sixth ring and the count is capped at five; the speaker is hidden.
        assertEquals(
            listOf("rounded_laptop_mac_24", "rounded_mobile_24", "rounded_bolt_filled_24",
                name(BluetoothDeviceIcons.auto("WH-1000XM4")), "rounded_earbud_left_24", "rounded_earbud_right_24"),
            ringIcons(root)
        )
        // Climbs from the Mac's icon through its parents to the first view with a click listener,
        // the ring that takes the tap.
        val ring = generateSequence(images(root).first { ReflectionHelpers.getField<Int>(it, "mResource") == R.drawable.rounded_laptop_mac_24 } as View) { it.parent as? View }
            .first { it.hasOnClickListeners() }
        ring.performClick()
        // The shadow records started activities, so the tap's intent can be read without launching
        // anything.
        val started = shadowOf(app).nextStartedActivity
        assertNotNull(started)
        assertTrue(started.toString(), started.toString().contains("BatteryDetailsActivity"))
    }

    @Test
    fun receiverRefreshesOnPowerBatteryBluetoothAndConfigurationBroadcasts() {
        val pm = app.packageManager
        for (action in listOf(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_BATTERY_OKAY, "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED",
            BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED,
            "android.bluetooth.adapter.action.STATE_CHANGED", Intent.ACTION_CONFIGURATION_CHANGED)) {
            // Asks the package manager which receivers the manifest declares for each action in
            // this package; the widget's receiver must be among them.
            val receivers = pm.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
            assertTrue(action, receivers.any { it.activityInfo.name == BatteriesWidgetReceiver::class.java.name })
        }
        settings.putBoolean(SettingsRepository.KEY_SHOW_BLUETOOTH_DEVICES, true)
        bond(device(HEADSET, "WH-1000XM4", 70))

        // Power connected is enough for the receiver to refresh the Bluetooth devices as well.
        broadcast(Intent.ACTION_POWER_CONNECTED)

        assertTrue(state()[stringPreferencesKey("bluetooth_devices_battery")]!!.contains(HEADSET))
        // The same device list also lands in the settings under KEY_BLUETOOTH_DEVICES_BATTERY, not
        // only in the widget's state.
        assertTrue(settings.getString(SettingsRepository.KEY_BLUETOOTH_DEVICES_BATTERY)!!.contains(HEADSET))
        assertEquals(listOf("rounded_mobile_24", "rounded_bolt_filled_24", name(BluetoothDeviceIcons.auto("WH-1000XM4"))),
            ringIcons(render()))
    }

    @Test
    fun configureActivitySavesBackgroundAndCentringForTheWidget() {
        val intent = Intent(app, BatteriesWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)
        // Launched for a result, so the result code and data set when Done finishes the activity
        // can be read.
        val scenario = ActivityScenario.launchActivityForResult<BatteriesWidgetConfigureActivity>(intent)
        // Moves the compose clock on by a second, so the screen's first frames settle before the
        // clicks.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Background").performClick()
        compose.onNodeWithText("Center items").performClick()
        compose.onNodeWithText("Done").performClick()
        // Done saves off the main thread, then sets the result and finishes.
        for (i in 0 until 200) {
            // runCatching turns reading the result into a success check; polling stops as soon as
            // a result can be read.
            if (runCatching { scenario.result }.isSuccess) break
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }

        // Background was switched off by its click, so false is stored for this widget.
        assertEquals(false, state()[booleanPreferencesKey("battery_widget_background_enabled")])
        assertEquals(true, state()[booleanPreferencesKey("battery_widget_center_items")])
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The result carries the widget id back, as a configure activity must for the host to keep
        // the widget.
        assertEquals(WIDGET_ID, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Without the background the widget's root column has no colour behind the rings.
        val column = (render() as ViewGroup).getChildAt(0)
        // The root column has no background or a fully transparent colour.
        assertTrue(column.background == null || (column.background as android.graphics.drawable.ColorDrawable).alpha == 0)
    }

    @Test
    fun settingsPageIconPickChangesTheWidgetsRing() {
        settings.putBoolean(SettingsRepository.KEY_SHOW_BLUETOOTH_DEVICES, true)
        bond(device(HEADSET, "WH-1000XM4", 70))
        // The view model factory keeps the Application of the run's first test; this page's
        // view model must read this test's settings.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // The Batteries page is chosen by the feature extra.
        ActivityScenario.launch<FeatureSettingsActivity>(
            Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Batteries")
        )
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Phone").performScrollTo()
        compose.onNodeWithText("WH-1000XM4").performScrollTo().performClick()
        // Picks the Gamepad icon for the headset opened on the line before.
        compose.onNodeWithText("Gamepad").performScrollTo().performClick()

        // The override is stored per device address, here the headset's.
        assertEquals("gamepad", BluetoothDeviceIcons.getOverrideId(app, HEADSET))
        // The page asked the receiver to redraw; it wrote the device into the widget's state.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (state()[stringPreferencesKey("bluetooth_devices_battery")] != null) return@repeat
            Thread.sleep(20)
        }
        // The headset's ring now draws rounded_gamepad_24 instead of its automatic icon.
        assertEquals(listOf("rounded_mobile_24", "rounded_bolt_filled_24", "rounded_gamepad_24"), ringIcons(render()))
    }

    private companion object {
        /**
         * The app widget id bound in placeWidget and looked up by glanceId.
         */
        const val WIDGET_ID = 7
        /**
         * The address of the earbuds with separate left, right and case levels.
         */
        const val BUDS = "00:11:22:33:44:01"
        const val HEADSET = "00:11:22:33:44:02"
        /**
         * The speaker, placed after the separator in the saved order.
         */
        const val SPEAKER = "00:11:22:33:44:03"
    }
}
