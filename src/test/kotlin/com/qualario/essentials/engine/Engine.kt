/*
 * What the engine tests share: the application Robolectric created, saving an automation the way
 * the app does (and letting the engine apply it on the main thread), and waiting for work that the
 * engine runs off the main thread while the main looper keeps turning.
 */
package com.qualario.essentials.engine

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

object Engine {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun save(automation: Automation) {
        DIYRepository.addAutomation(automation)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Turns the main looper and waits until [done] holds, failing after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", done())
    }
}
