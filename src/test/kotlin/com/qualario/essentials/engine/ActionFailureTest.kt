/*
 * An action whose permission is missing is not run; the user gets the failure notification that
 * names the permission.
 */
package com.qualario.essentials.engine

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.engine.Engine.app
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionFailureTest {

    @Test
    fun anActionWithoutItsPermissionPostsTheFailureNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val keyboard = Action.Keyboard("com.example.keys/.Ime")

        runBlocking { CombinedActionExecutor.executeAll(app, listOf(keyboard)) }

        assertNull(Settings.Secure.getString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(keyboard.javaClass.name.hashCode())
        assertEquals("automations", posted.channelId)
        val text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.contains(app.getString(com.qualario.essentials.R.string.perm_write_secure_title)))
    }
}
