/*
 * Notification lighting: when a notification of an app on the allow-list is posted while the
 * feature is on, the screen edge lights up for a few seconds in the saved style, on the saved side
 * and in the saved colour (the system accent, or the picked colour). The light is an overlay
 * window (EdgeLightingView), so it needs the overlay permission; a new light replaces the one
 * still showing. The settings screen's preview shows the same light.
 */
package com.qualario.essentials.domain.controller

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.NotificationLightingColorMode
import com.qualario.essentials.domain.model.NotificationLightingSide
import com.qualario.essentials.domain.model.NotificationLightingStyle
import com.qualario.essentials.ui.components.EdgeLightingView
import com.qualario.essentials.viewmodels.MainViewModel

object NotificationLightingController {
    const val KEY_STYLE = "notification_lighting_style"
    const val KEY_SIDE = "notification_lighting_side"
    const val KEY_COLOR_MODE = "notification_lighting_color_mode"
    const val KEY_COLOR = "notification_lighting_color"
    const val KEY_ALLOWED_APPS = "notification_lighting_allowed_apps"

    /** The colours the settings offer for the custom colour mode (ARGB). */
    val customColors = listOf(0xFF4CAF50.toInt(), 0xFF2196F3.toInt(), 0xFFFF9800.toInt(), 0xFFE91E63.toInt())
    private const val SHOW_MS = 3_000L

    private val handler = Handler(Looper.getMainLooper())
    private val removeRunnable = Runnable { remove() }

    /** The light showing now, or null. */
    var overlay: EdgeLightingView? = null
        private set

    /** The apps whose notifications light the screen, as picked in the settings. */
    fun getAllowedApps(context: Context): List<AppSelection> = runCatching {
        Gson().fromJson<List<AppSelection>>(
            SettingsRepository(context).getString(KEY_ALLOWED_APPS),
            object : TypeToken<List<AppSelection>>() {}.type
        )
    }.getOrNull().orEmpty()

    fun saveAllowedApps(context: Context, apps: List<AppSelection>) =
        SettingsRepository(context).putString(KEY_ALLOWED_APPS, Gson().toJson(apps))

    /** Whether a notification of [packageName] lights the screen: the feature is on and the app allowed. */
    fun shouldLight(context: Context, packageName: String): Boolean =
        SettingsRepository(context).getBoolean(MainViewModel.KEY_NOTIFICATION_LIGHTING_ENABLED) &&
            getAllowedApps(context).any { it.packageName == packageName && it.isEnabled }

    fun onNotificationPosted(context: Context, packageName: String) {
        if (shouldLight(context, packageName)) show(context)
    }

    fun getStyle(context: Context) = readEnum(context, KEY_STYLE, NotificationLightingStyle.STROKE)
    fun getSide(context: Context) = readEnum(context, KEY_SIDE, NotificationLightingSide.RIGHT)
    fun getColorMode(context: Context) = readEnum(context, KEY_COLOR_MODE, NotificationLightingColorMode.SYSTEM)

    /** The colour the light has now: the system accent colour, or the picked one. */
    fun getColor(context: Context): Int =
        if (getColorMode(context) == NotificationLightingColorMode.SYSTEM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getColor(android.R.color.system_accent1_400)
        } else {
            SettingsRepository(context).prefs.getInt(KEY_COLOR, customColors.first())
        }

    fun setColor(context: Context, color: Int) = SettingsRepository(context).prefs.edit().putInt(KEY_COLOR, color).apply()

    fun <E : Enum<E>> save(context: Context, key: String, value: E) = SettingsRepository(context).putString(key, value.name)

    /** Shows the light with the saved settings; nothing without the overlay permission. */
    fun show(context: Context) {
        val appContext = context.applicationContext
        if (!Settings.canDrawOverlays(appContext)) return
        remove()
        val view = EdgeLightingView(appContext, getStyle(appContext), getSide(appContext), getColor(appContext))
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        appContext.getSystemService(WindowManager::class.java)!!.addView(view, params)
        overlay = view
        handler.postDelayed(removeRunnable, SHOW_MS)
    }

    /** Removes the light showing now, if any. */
    fun remove() {
        handler.removeCallbacks(removeRunnable)
        val view = overlay ?: return
        overlay = null
        runCatching { view.context.getSystemService(WindowManager::class.java)!!.removeView(view) }
    }

    private inline fun <reified E : Enum<E>> readEnum(context: Context, key: String, default: E): E =
        SettingsRepository(context).getString(key)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default
}
