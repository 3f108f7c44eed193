/*
 * Starts the app under Robolectric, its host here, the way a launcher would: the Application is
 * created, then MainActivity (or the activity named by -Dcomponent=<class>, with an optional
 * -Dextras=key=value,key=value) is started, left to settle, and a screenshot of its window is
 * saved to target/screenshots/<activity>.png. Run it with README's start command; the test run
 * leaves it out (its name doesn't end in Test).
 */
package com.qualario.essentials

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val name = System.getProperty("component")?.takeIf { it.isNotBlank() } ?: MainActivity::class.java.name
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // a running Shizuku that has allowed the app, as on a set-up phone (stubs/shizuku)
        Shizuku.onBinderReceived(ShizukuServerStandIn(context), context.packageName)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        val intent = Intent(context, type).setAction(Intent.ACTION_MAIN)
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Coroutine delays run on real time and the looper on Robolectric's clock: let both pass.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots", name.substringAfterLast('.') + ".png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started $name; screenshot: ${out.absolutePath}")
    }
}
