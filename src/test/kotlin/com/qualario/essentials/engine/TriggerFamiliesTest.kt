/*
 * Each trigger family the engine follows, fired the way its host fires it, runs the actions of the
 * automation saved for it: the car connection for Android Auto, a posted notification through the
 * notification listener, a geofence event from Play services through the worker, and the alarm of
 * a schedule, the charger and Bluetooth broadcasts. The result is read back where the user would
 * see it: a setting written, a notification posted.
 */
package com.qualario.essentials.engine

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.car.app.connection.CarConnection
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.Geofence
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.engine.Engine.app
import com.qualario.essentials.engine.Engine.save
import com.qualario.essentials.engine.Engine.waitUntil
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.services.automation.receivers.AutomationAlarmReceiver
import com.qualario.essentials.services.automation.receivers.GeofenceReceiver
import com.qualario.essentials.utils.CarConnectionMonitor
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test saves one automation through Engine.save, fires its host event, and polls with
 * waitUntil until the action's result shows. flag reads the boolean setting each toggle action
 * writes; the notification test reads the shadow NotificationManager instead. ProjectingCar is
 * registered as a content provider so that the car connection query finds Android Auto projecting.
 * Where a flag is first asserted false, the later true can only come from the trigger.
 */
@RunWith(RobolectricTestRunner::class)
class TriggerFamiliesTest {

    private fun flag(key: String) = SettingsRepository(app).getBoolean(key)

    /** The car's projection host: answers the connection type Android Auto reports. */
    class ProjectingCar : ContentProvider() {
        override fun onCreate() = true
        // Every query, whatever its uri or selection, returns one row whose connection state is
        // CONNECTION_TYPE_PROJECTION.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(CarConnection.CAR_CONNECTION_STATE)).apply {
                addRow(arrayOf(CarConnection.CONNECTION_TYPE_PROJECTION))
            }
        override fun getType(uri: Uri): String? = null
        // Writes are not taken: insert gives no uri, and delete and update change zero rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun androidAutoConnectingRunsItsAutomation() {
        // Robolectric gives each test a new Application but keeps the VM's statics; the car
        // monitor of an earlier test's application would listen to a context that is gone, so it
        // starts again here as in a new process.
        CarConnectionMonitor.javaClass.getDeclaredField("connection").apply { isAccessible = true }
            .set(CarConnectionMonitor, null)
        // Initialising after the reset binds the monitor to this test's application.
        CarConnectionMonitor.initialize(app)
        save(Automation(trigger = Trigger.AndroidAutoConnected, actionList = listOf(Action.TurnOnIsland)))
        assertFalse(flag(MainViewModel.KEY_ISLAND_ENABLED))

        // Registered under the authority the car library queries, before the broadcast that makes
        // it query again.
        Robolectric.setupContentProvider(ProjectingCar::class.java, "androidx.car.app.connection")
        app.sendBroadcast(Intent(CarConnection.ACTION_CAR_CONNECTION_UPDATED))

        waitUntil("the island switched on") { flag(MainViewModel.KEY_ISLAND_ENABLED) }
    }

    @Test
    fun aMatchingNotificationRunsItsAutomation() {
        // Posting notifications is granted so the SendNotification action can post its own.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        save(
            Automation(
                trigger = Trigger.NotificationReceived(packageName = "com.example.chat", textContains = "code"),
                actionList = listOf(Action.SendNotification(notificationTitle = "Code arrived"))
            )
        )
        // setupService creates the listener and runs its onCreate; the test then calls
        // onNotificationPosted itself.
        val listener = Robolectric.setupService(NotificationListener::class.java)
        val posted = Notification.Builder(app, "chat")
            .setContentTitle("Ann")
            .setContentText("Your code is 1234")
            .build()
        // The notification comes from com.example.chat with id 7, and its text contains code, so
        // both conditions of the trigger hold.
        listener.onNotificationPosted(
            StatusBarNotification(
                "com.example.chat", "com.example.chat", 7, null, Process.myUid(), 0, posted,
                Process.myUserHandle(), null, System.currentTimeMillis()
            )
        )

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("the automation's notification") {
            // Any posted notification titled Code arrived counts, since the id it uses is not
            // known here.
            manager.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Code arrived" }
        }
    }

    @Test
    fun arrivingAtAPlaceRunsItsAutomationThroughTheWorker() {
        // With SynchronousExecutor the worker runs on the thread that enqueues it, without a later
        // pass.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The id home is given again as the geofence's request id, which is how the event is tied
        // back to this automation.
        val home = Automation(
            id = "home",
            trigger = Trigger.ArriveAtLocation(51.5, -0.12, 100f, "Home"),
            actionList = listOf(Action.TurnOnDuo)
        )
        save(home)

        // Play services' part: the geofencing event, in the extras GeofencingEvent reads.
        val geofence = Geofence.Builder()
            .setRequestId(home.id)
            .setCircularRegion(51.5, -0.12, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()
        // The geofence is written to a Parcel and marshalled into bytes; the parcel is recycled
        // after its bytes are taken.
        val bytes = Parcel.obtain().run {
            (geofence as Parcelable).writeToParcel(this, 0)
            marshall().also { recycle() }
        }
        // An explicit intent to GeofenceReceiver, with an entry transition to match
        // ArriveAtLocation.
        val event = Intent(app, GeofenceReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
        app.sendBroadcast(event)

        // Duo on shows the worker ran the automation's action.
        waitUntil("Duo switched on") { flag(MainViewModel.KEY_DUO_ENABLED) }
    }

    @Test
    fun aScheduleRunsItsAutomationWhenItsAlarmGoesOff() {
        save(Automation(trigger = Trigger.Schedule(7, 30), actionList = listOf(Action.TurnOnStatusGlance)))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one scheduled alarm carries ACTION_ALARM, so saving a
        // schedule sets one alarm.
        val alarm = alarms.scheduledAlarms.single {
            it.operation?.let { op -> shadowOf(op).savedIntent.action } == AutomationAlarmReceiver.ACTION_ALARM
        }
        assertFalse(flag(MainViewModel.KEY_STATUS_GLANCE_ENABLED))

        // fireAlarm sends the alarm's pending intent now, whatever its trigger time.
        alarms.fireAlarm(alarm)

        waitUntil("status glance switched on") { flag(MainViewModel.KEY_STATUS_GLANCE_ENABLED) }
    }

    @Test
    fun aChargerAndABluetoothDeviceConnectingRunTheirAutomations() {
        // Two automations on different triggers are saved, so each broadcast has to reach its own
        // automation.
        save(Automation(trigger = Trigger.ChargerConnected, actionList = listOf(Action.TurnOnDuo)))
        save(
            Automation(
                trigger = Trigger.BluetoothConnected("00:11:22:33:44:55", "Buds"),
                actionList = listOf(Action.TurnOnIsland)
            )
        )

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // The remote device has the same address as the trigger, which is how the Bluetooth event
        // is matched.
        val buds = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds))

        // Both flags must be on; if either broadcast did nothing, the wait times out.
        waitUntil("Duo and the island switched on") {
            flag(MainViewModel.KEY_DUO_ENABLED) && flag(MainViewModel.KEY_ISLAND_ENABLED)
        }
    }
}
