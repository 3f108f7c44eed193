/*
 * The island's notification-fed items, driven as on a phone: the bound notification listener is
 * fed StatusBarNotifications, the real coordinator runs the plugin and IslandRoot draws it. A
 * message in the hub with an inline reply; a one-time code copied and dismissed; a call answered,
 * muted and ended; an upcoming calendar event opened; a download's percent and its button. Then
 * the rules these rest on: the hub's order and silent filter, and the queue of codes.
 */
package com.qualario.essentials.island

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.CalendarContract
import android.service.notification.StatusBarNotification
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandPlugin
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.plugins.calendar.CalendarPlugin
import com.qualario.essentials.island.plugins.call.CallPlugin
import com.qualario.essentials.island.plugins.notifications.NotificationsPlugin
import com.qualario.essentials.island.plugins.progress.ProgressPlugin
import com.qualario.essentials.island.service.IslandCoordinator
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.island.ui.IslandRoot
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.ui.theme.EssentialsTheme
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.hardware.camera2.CameraManager
import com.qualario.essentials.island.plugins.devices.DevicesPlugin
import org.robolectric.shadows.ShadowBluetoothDevice
import android.provider.Settings
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.controller.LocationReachedController
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.island.plugins.caffeinate.CaffeinatePlugin
import com.qualario.essentials.island.plugins.flashlight.FlashlightPlugin
import com.qualario.essentials.island.plugins.network.NetworkPlugin
import com.qualario.essentials.island.plugins.signal.SignalPlugin
import com.qualario.essentials.island.plugins.timers.TimersPlugin
import com.qualario.essentials.island.plugins.travel.TravelPlugin
import com.qualario.essentials.services.CaffeinateService
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Each test hands the coordinator a single plugin, so every stage and focused key it checks comes
 * from that one plugin's reaction to the input; the fixed xxhdpi screen keeps layout sizes the
 * same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandItemsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository(app)
    /**
     * The listener is created through Robolectric's service controller and never bound by the
     * system; tests call its onNotificationPosted and onNotificationRemoved directly.
     */
    private val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
    private var coordinator: IslandCoordinator? = null
    /**
     * Every notification a test posts, reposts under the same id included, kept so stop() can
     * withdraw them.
     */
    private val posted = ArrayList<StatusBarNotification>()

    @After
    fun stop() {
        // Withdraws the notifications before stopping the coordinator, so the listener holds none
        // of this test's notifications afterwards.
        posted.forEach { listener.onNotificationRemoved(it) }
        coordinator?.stop()
    }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /**
     * Builds a coordinator for one plugin, draws IslandRoot from its state flow and starts it
     * after the first composition; it is stored so stop() can end it.
     */
    private fun island(plugin: IslandPlugin): IslandCoordinator {
        val c = IslandCoordinator(app, listOf(plugin))
        coordinator = c
        compose.setContent {
            EssentialsTheme {
                val state by c.state.collectAsState()
                IslandRoot(state, IslandLayoutSpec(), c)
            }
        }
        compose.runOnIdle { c.start() }
        idle()
        return c
    }

    /**
     * The request code is the action's hash, so each distinct action gets its own PendingIntent,
     * while two calls with the same action and flags resolve to the same one. A reply action must
     * be mutable so the system can add the RemoteInput results to its intent; setPackage makes the
     * broadcast explicit.
     */
    private fun pending(action: String, mutable: Boolean = false) = PendingIntent.getBroadcast(
        app, action.hashCode(), Intent(action).setPackage(app.packageName),
        if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
    )

    private fun builder(title: String, text: String) = Notification.Builder(app, "test")
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(title)
        .setContentText(text)

    /**
     * Wraps the notification with no tag, this process's uid and user, and the given post time,
     * then hands it to the listener and idles. The key derives from user, package, id, tag and
     * uid, so reposting the same id and package gives the same key, as a real update would.
     */
    private fun post(id: Int, builder: Notification.Builder, pkg: String = "com.example.chat", time: Long = System.currentTimeMillis()) {
        val sbn = StatusBarNotification(
            pkg, pkg, id, null, Process.myUid(), 0, 0, builder.build(), Process.myUserHandle(), time
        )
        posted += sbn
        listener.onNotificationPosted(sbn)
        idle()
    }

    /**
     * Robolectric records each broadcast the app sends, including those fired by a PendingIntent,
     * so the last one shows which action a tap sent.
     */
    private fun lastBroadcast() = shadowOf(app).broadcastIntents.last()

    @Test
    fun messageShowsInTheHubAndItsReplyGoesThroughTheReplyAction() {
        val c = island(NotificationsPlugin())
        val reply = Notification.Action.Builder(null, "Reply", pending("test.REPLY", mutable = true))
            .addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        post(1, builder("Ana", "Lunch at noon?").addAction(reply)
            .addAction(Notification.Action.Builder(null, "Mark read", pending("test.READ")).build()))
        // A plain message enters as a one-line item focused on the hub.
        assertEquals(IslandStage.Line, c.state.value.stage)
        assertEquals("notifications", c.state.value.focusedKey)
        compose.onNodeWithText("Ana", substring = true).assertExists()

        // A long press opens the hub's card, where the text and the actions are drawn.
        compose.runOnIdle { c.onLongPress("notifications") }
        idle()
        compose.onNodeWithText("Lunch at noon?").assertExists()
        compose.onNodeWithText("Mark read").performClick()
        idle()
        assertEquals("test.READ", lastBroadcast().action)

        // The card is opened again before the reply is tried.
        compose.runOnIdle { c.onLongPress("notifications") }
        idle()
        compose.onNodeWithText("Reply ↩").performClick()
        // 200 ms lets the reply field be drawn before text goes into it.
        idle(200)
        compose.onNode(hasSetTextAction()).performTextInput("On my way")
        compose.onNode(hasSetTextAction()).performImeAction()
        idle()
        val sent = lastBroadcast()
        assertEquals("test.REPLY", sent.action)
        // getResultsFromIntent reads the results bundle the reply added to the intent, under the
        // same reply_text key the RemoteInput was built with.
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply_text").toString())
        // After a sent reply the island falls back to Compact.
        assertEquals(IslandStage.Compact, c.state.value.stage)
    }

    @Test
    fun hubOrdersByItsOptionAndLeavesSilentOnesOut() {
        // The order option is set before the island is built, so the first card already follows
        // recent.
        settings.putString(NotificationsPlugin.KEY_ORDER, "recent")
        val c = island(NotificationsPlugin())
        // Post times are chat at now minus 60 s, shop at now and backup at now plus 1 ms, so by
        // time alone the silent backup is newest and the chat oldest.
        val now = System.currentTimeMillis()
        // MessagingStyle marks the Bea alert as a conversation, which the priority order is
        // expected to rank first.
        val chat = Notification.MessagingStyle(Person.Builder().setName("Me").build())
            .addMessage("Are you there?", now - 60_000, Person.Builder().setName("Bea").build())
        // PRIORITY_MIN is what makes this alert silent here; its channel is the same as the
        // others'.
        val silent = builder("Backup", "Backup finished").setPriority(Notification.PRIORITY_MIN)
        post(1, builder("Bea", "Are you there?").setStyle(chat), time = now - 60_000)
        post(2, builder("Shop", "Your parcel shipped"), pkg = "com.example.shop", time = now)
        post(3, silent, pkg = "com.example.backup", time = now + 1)

        /** Opens the hub's card, which shows the first alert of the hub. */
        fun card() { compose.runOnIdle { c.onCollapse(); c.onLongPress("notifications") }; idle() }
        // Recent: the newest first; the silent one is left out.
        card()
        // Recent puts the shop alert first, since the newer backup is left out as silent.
        compose.onNodeWithText("Your parcel shipped").assertExists()
        // Priority: the conversation ahead of the newer plain alert.
        settings.putString(NotificationsPlugin.KEY_ORDER, "priority")
        card()
        compose.onNodeWithText("Are you there?").assertExists()
        // With silent ones included, the silent alert is the newest.
        settings.putBoolean(NotificationsPlugin.KEY_INCLUDE_SILENT, true)
        settings.putString(NotificationsPlugin.KEY_ORDER, "recent")
        // Reposted under the same id after the options changed, so the plugin sees the silent
        // alert again with silent ones allowed.
        post(3, silent, pkg = "com.example.backup", time = now + 1)
        card()
        compose.onNodeWithText("Backup finished").assertExists()
    }

    @Test
    fun oneTimeCodeIsCopiedAsSensitiveAndDismissed() {
        val c = island(NotificationsPlugin())
        // The six-digit code 482913 is drawn as 482 913, in groups of three.
        post(5, builder("Bank", "Your verification code is 482913. Do not share it."), pkg = "com.example.bank")
        // A code skips the line stage and opens at once under the otp key.
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        assertEquals("otp", c.state.value.focusedKey)
        compose.onNodeWithText("482 913").assertExists()

        compose.onNodeWithContentDescription(app.getString(R.string.island_otp_copy)).performClick()
        idle()
        // Reads the clip the copy button set; each !! fails the test if nothing was copied.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("482913", clip.getItemAt(0).text.toString())
        // EXTRA_IS_SENSITIVE in the clip description's extras asks the system to hide the copied
        // value in clipboard previews.
        assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))

        compose.runOnIdle { c.onLongPress("otp") }
        idle()
        compose.onNodeWithContentDescription(app.getString(R.string.island_otp_dismiss)).performClick()
        idle()
        // Dismissing removes the otp item entirely rather than just collapsing it.
        assertFalse("otp" in c.state.value.items)
    }

    @Test
    fun codesQueueAndDismissingOneShowsTheOneBefore() {
        val c = island(NotificationsPlugin())
        // Two codes from different apps: mail's 551204 first, then bank's 907733, which takes the
        // display as the newer one.
        post(6, builder("Mail", "Your code is 551204"), pkg = "com.example.mail")
        post(7, builder("Bank", "Your code is 907733"), pkg = "com.example.bank")
        compose.onNodeWithText("907 733").assertExists()
        // Dismissing the newest code brings back the one posted before it, shown after a long
        // press.
        compose.onNodeWithContentDescription(app.getString(R.string.island_otp_dismiss)).performClick()
        idle()
        compose.runOnIdle { c.onLongPress("otp") }
        idle()
        compose.onNodeWithText("551 204").assertExists()
        // Amounts and phone numbers are not codes: they go to the hub.
        post(8, builder("Shop", "Your code paid \$4576 today"), pkg = "com.example.shop")
        compose.runOnIdle { c.onLongPress("otp") }
        idle()
        compose.onNodeWithText("551 204").assertExists()
        // The amount lands in the hub as an ordinary alert instead.
        assertTrue("notifications" in c.state.value.items)
    }

    @Test
    fun callIsAnsweredMutedAndEnded() {
        val c = island(CallPlugin())
        // The caller's name is what the card shows; the tel: uri gives the Person a phone number.
        val caller = Person.Builder().setName("Ana Lima").setUri("tel:+15550100").build()
        // Every call notification here is ongoing with category CALL and takes its actions from
        // the CallStyle.
        fun call(style: Notification.CallStyle) = builder("Ana Lima", "").setStyle(style)
            .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
        // forIncomingCall takes the decline intent before the answer intent; the test checks that
        // Answer sends the answer one.
        post(9, call(Notification.CallStyle.forIncomingCall(caller, pending("test.DECLINE"), pending("test.ANSWER"))), pkg = "com.example.dialer")
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        compose.onNodeWithText("Ana Lima").assertExists()
        compose.onNodeWithText(app.getString(R.string.island_call_incoming)).assertExists()
        compose.onNodeWithText(app.getString(R.string.island_call_answer)).performClick()
        idle()
        assertEquals("test.ANSWER", lastBroadcast().action)

        // The same id and package repost the call as ongoing, with only a hang-up intent, the way
        // a dialer updates its notification after answering.
        post(9, call(Notification.CallStyle.forOngoingCall(caller, pending("test.HANGUP"))), pkg = "com.example.dialer")
        compose.runOnIdle { c.onLongPress("call") }
        idle()
        compose.onNodeWithText(app.getString(R.string.island_call_mute)).performClick()
        idle()
        // Mute is read back from AudioManager's microphone state, so the button must change that
        // system setting itself.
        assertTrue(app.getSystemService(AudioManager::class.java)!!.isMicrophoneMute)
        compose.onNodeWithText(app.getString(R.string.island_call_end)).performClick()
        idle()
        assertEquals("test.HANGUP", lastBroadcast().action)

        // Removing the ongoing call, the last notification posted, leaves the call plugin with
        // nothing, so the island hides.
        listener.onNotificationRemoved(posted.last())
        idle()
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    /** The calendar provider's instances, as the device's calendar would answer them. */
    class Calendar : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with a single row whatever the uri, selection or sort, filling
         * values in the caller's projection order and null for columns it does not know; a null
         * projection fails at projection!!.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection!!).apply {
                // The event starts 25 minutes after the moment of the query and lasts 3,600,000 ms
                // (one hour), so the countdown depends on when the plugin queries.
                val begin = System.currentTimeMillis() + 25 * 60_000L
                addRow(projection.map {
                    when (it) {
                        CalendarContract.Instances.EVENT_ID -> 7L
                        CalendarContract.Instances.TITLE -> "Design review"
                        CalendarContract.Instances.BEGIN -> begin
                        CalendarContract.Instances.END -> begin + 3_600_000L
                        CalendarContract.Instances.CALENDAR_ID -> 1L
                        CalendarContract.Instances.EVENT_LOCATION -> "Room 4"
                        // ALL_DAY 0 makes it a timed event, and SELF_ATTENDEE_STATUS 0 is the
                        // no-response status.
                        CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.SELF_ATTENDEE_STATUS -> 0
                        else -> null
                    }
                })
            }
        /**
         * The remaining provider methods are no-ops: no type, no inserted uri, zero rows deleted
         * or updated.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun upcomingEventShowsItsCountdownAndViewOpensIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Registers the provider under CalendarContract.AUTHORITY, com.android.calendar, so
        // calendar queries reach it.
        Robolectric.setupContentProvider(Calendar::class.java, CalendarContract.AUTHORITY)
        val c = island(CalendarPlugin())
        // The condition idles on each check, so tasks the plugin posts on the main looper run
        // while the test waits up to five seconds for the line stage.
        compose.waitUntil(5_000) { idle(); c.state.value.stage == IslandStage.Line }
        compose.onNodeWithText("Design review", substring = true).assertExists()
        compose.runOnIdle { c.onLongPress("calendar") }
        idle()
        compose.onNodeWithText("Room 4").assertExists()
        // Either 24m or 25m passes: the event was 25 minutes away at query time, and some time
        // passes before the card is drawn.
        assertTrue(compose.onAllNodes(hasText("24m", substring = true) or hasText("25m", substring = true)).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText(app.getString(R.string.island_calendar_action_view)).performClick()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The view intent points at the event's content uri, built from EVENT_ID 7.
        assertEquals("content://com.android.calendar/events/7", opened.dataString)
    }

    @Test
    fun downloadShowsItsPercentAndItsButtonActs() {
        val c = island(ProgressPlugin())
        // Progress 42 of a maximum of 100, not indeterminate, so the line shows 42%.
        post(11, builder("file.zip", "Downloading").setProgress(100, 42, false).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Cancel", pending("test.CANCEL")).build()), pkg = "com.example.browser")
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText("42%", substring = true).assertExists()
        compose.runOnIdle { c.onLongPress("progress") }
        idle()
        compose.onNodeWithText("Cancel").performClick()
        idle()
        assertEquals("test.CANCEL", lastBroadcast().action)
    }

    @Test
    fun caffeinateShowsItsTimeLeftAndStopEndsIt() {
        val c = island(CaffeinatePlugin())
        // start only asks for CaffeinateService; Robolectric records the start intent without
        // running it, so the test builds the service from that intent and delivers the start
        // command by hand.
        CaffeinateController.start(app)
        val service = Robolectric.buildService(CaffeinateService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        idle()
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText(app.getString(R.string.island_caffeinate_title), substring = true).assertExists()
        // The time left reads 10:00 right after start, or 09:59 if a second has already passed.
        assertTrue(compose.onAllNodes(hasText("10:00", substring = true) or hasText("09:59", substring = true)).fetchSemanticsNodes().isNotEmpty())
        compose.runOnIdle { c.onLongPress("caffeinate") }
        idle()
        compose.onNodeWithText(app.getString(R.string.action_stop)).performClick()
        idle()
        // Stop asks for the service to be stopped; Robolectric records that request as the next
        // stopped service.
        assertEquals(CaffeinateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric does not destroy the service on a stop request, so onDestroy is called here,
        // after which the island must hide.
        service.onDestroy()
        idle()
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    @Test
    fun flashlightOnShowsTheTorchAndOffTurnsItOff() {
        val cameras = app.getSystemService(CameraManager::class.java)!!
        // A camera with id 0 and default characteristics gives setTorchMode a device to switch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val c = island(FlashlightPlugin())
        // The torch is turned on after the island starts, so the plugin must follow the change
        // rather than only read the state at start.
        cameras.setTorchMode("0", true)
        idle()
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText(app.getString(R.string.island_flashlight_title), substring = true).assertExists()
        compose.runOnIdle { c.onLongPress("flashlight") }
        idle()
        compose.onNodeWithText(app.getString(R.string.island_flashlight_off)).performClick()
        idle()
        // The Off button must switch the shadow camera's torch off, not only hide the item.
        assertFalse(shadowOf(cameras).getTorchMode("0"))
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    @Test
    fun airplaneModeShowsThePlane() {
        val c = island(NetworkPlugin())
        // The global airplane setting is set to 1 before the broadcast that announces it.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        idle()
        compose.onNodeWithText(app.getString(R.string.island_airplane_title), substring = true).assertExists()
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false))
        idle()
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    @Test
    fun lostSignalShowsItsAlert() {
        val s = island(SignalPlugin())
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // An out-of-service ServiceState on the shadow TelephonyManager stands for lost signal;
        // going back to in-service must hide the alert.
        telephony.setServiceState(ServiceState().apply { state = ServiceState.STATE_OUT_OF_SERVICE })
        idle()
        compose.onNodeWithText(app.getString(R.string.island_signal_lost), substring = true).assertExists()
        telephony.setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
        idle()
        assertEquals(IslandStage.Hidden, s.state.value.stage)
    }

    @Test
    fun travelShowsItsDestinationAndStopEndsIt() {
        val c = island(TravelPlugin())
        // Saves an alarm with id home and label Home, then starts tracking by that id.
        LocationReachedController.save(app, LocationAlarm("home", "Home", 52.0, 4.0))
        LocationReachedController.start(app, "home")
        idle()
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText("Home", substring = true).assertExists()
        compose.runOnIdle { c.onLongPress("travel") }
        idle()
        compose.onNodeWithText(app.getString(R.string.action_stop)).performClick()
        idle()
        // Stop clears the controller's active id as well as hiding the item.
        assertEquals(null, LocationReachedController.activeId.value)
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    @Test
    fun devicesShowTheirBatteries() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val buds = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // Name and battery level 80 are set on the shadow device before it is bonded.
        shadowOf(buds).setName("Buds")
        shadowOf(buds).setBatteryLevel(80)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val c = island(DevicesPlugin())
        // The device is bonded after the island has started, then an ACL_CONNECTED broadcast
        // announces the connection; the line must show its name and 80%.
        shadowOf(adapter).setBondedDevices(setOf(buds))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        idle()
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText("Buds", substring = true).assertExists()
        compose.onNodeWithText("80%", substring = true).assertExists()
    }

    @Test
    fun runningTimerShowsItsTimeUnlessTheOptionsFilterItsAppOut() {
        val c = island(TimersPlugin())
        // A chronometer whose when is 65,000 ms ago reads 65 seconds, drawn as 01:05.
        post(12, builder("Stopwatch", "").setUsesChronometer(true).setOngoing(true)
            .setWhen(System.currentTimeMillis() - 65_000L), pkg = "com.example.clock")
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText("Stopwatch", substring = true).assertExists()
        compose.onNodeWithText("01:05", substring = true).assertExists()
        // Turning the app filter on with no app chosen filters the running timer out and hides the
        // island without any repost.
        settings.putBoolean(TimersPlugin.KEY_FILTER_APPS, true)
        idle()
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    @Test
    fun timerLetThroughByTheOptionsKeepsCounting() {
        settings.putBoolean(TimersPlugin.KEY_FILTER_APPS, true) // no app chosen: the timer is filtered out
        val c = island(TimersPlugin())
        post(12, builder("Stopwatch", "").setUsesChronometer(true).setOngoing(true)
            .setWhen(System.currentTimeMillis() - 65_000L), pkg = "com.example.clock")
        assertEquals(IslandStage.Hidden, c.state.value.stage)
        // Turning the filter off lets the already posted timer through without a repost.
        settings.putBoolean(TimersPlugin.KEY_FILTER_APPS, false)
        idle()
        // Reads the end text of the timer item's line, or null when the item is absent.
        val time = { c.state.value.items[TimersPlugin.KEY]?.line?.end }
        val shown = time()
        // 01:0 accepts 01:05 through 01:09, since time passes between post and read; !! fails the
        // test if the timer is missing.
        assertTrue(shown!!.startsWith("01:0"))
        Thread.sleep(1_100) // the running time is read from the wall clock
        // Advancing the fake clock by 1.5 s runs delayed work due in that window, so the shown
        // time can catch up with the wall clock.
        idle(1_500)
        assertNotEquals(shown, time())
    }
}
