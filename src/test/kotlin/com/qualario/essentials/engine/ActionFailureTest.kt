/*
 * An action whose permission is missing is not run; the user gets the failure notification that
 * names the permission. With its permission, liking the current song sends the player's own like
 * action, not its dislike one.
 */
package com.qualario.essentials.engine

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.engine.Engine.app
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Both tests pass a one-action list to CombinedActionExecutor.executeAll inside runBlocking, then
 * look at what the platform recorded. The first reads the secure setting and the notification
 * manager's shadow. The second reads the custom actions that a proxied session controller
 * received. It needs an enabled notification listener and a controller added to the shadow
 * MediaSessionManager before the action runs.
 */
@RunWith(RobolectricTestRunner::class)
class ActionFailureTest {

    @Test
    fun anActionWithoutItsPermissionPostsTheFailureNotification() {
        // Only posting notifications is granted, so the keyboard action lacks the secure-settings
        // permission it needs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val keyboard = Action.Keyboard("com.example.keys/.Ime")

        runBlocking { CombinedActionExecutor.executeAll(app, listOf(keyboard)) }

        // The default input method is still unset, so the keyboard was not switched.
        assertNull(Settings.Secure.getString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
        // The failure notification's id is the hash of the action's class name, so each action
        // class has one slot.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(keyboard.javaClass.name.hashCode())
        assertEquals("automations", posted.channelId)
        val text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.contains(app.getString(com.qualario.essentials.R.string.perm_write_secure_title)))
    }

    @Test
    fun likingTheSongSendsThePlayersThumbsUpEvenWhenItsThumbsDownComesFirst() {
        // Listing NotificationListener as an enabled listener lets the app ask for the active
        // media sessions.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString()
        )
        // The player's side of the session: records the custom actions the controller sends.
        val sent = mutableListOf<String>()
        // Only sendCustomAction is recorded, taking the action name from its second argument;
        // identity answers hashCode and equals, and every other call returns null.
        val player = Proxy.newProxyInstance(
            ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)
        ) { self, method, args ->
            when (method.name) {
                "sendCustomAction" -> { sent += args[1] as String; null }
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args[0]
                else -> null
            }
        } as ISessionController
        val media = MediaController(app, MediaSession.Token(Process.myUid(), player))
        // Thumbs down is listed before thumbs up, so taking the first custom action would send the
        // wrong one.
        shadowOf(media).setPlaybackState(
            PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                .addCustomAction("thumbs_down", "Thumbs down", android.R.drawable.star_off)
                .addCustomAction("thumbs_up", "Thumbs up", android.R.drawable.star_on)
                .build()
        )
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(media)

        runBlocking { CombinedActionExecutor.executeAll(app, listOf(Action.LikeCurrentSong)) }

        assertEquals(listOf("thumbs_up"), sent)
    }
}
