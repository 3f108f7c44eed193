/*
 * Hilight: whether the lights can be used, and what drives them. A posted notification plays a
 * glow in the notification's colour while Hilight notifications is on; a notification that shows
 * progress lights them to match it while Hilight live progress is on. Both need the lights
 * (HilightLights.isModeSupported); the shell commands run off the main thread.
 */
package com.qualario.essentials.domain.controller

import android.app.Notification
import android.content.Context
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.HilightEffect
import com.qualario.essentials.domain.model.HilightPattern
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.utils.ShizukuUtils
import com.qualario.essentials.utils.hardware.HilightLights
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HilightController {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private const val DEFAULT_COLOR = 0xFFFFFFFF.toInt()
    private const val GLOW_MS = 2_000L

    /** Whether this phone has the lights and the privileged shell is granted. */
    suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        DeviceUtils.isHilightDevice() && ShizukuUtils.hasPermission()
    }

    fun onNotificationPosted(context: Context, notification: Notification) {
        val settings = SettingsRepository(context)
        val notifications = settings.getBoolean(MainViewModel.KEY_HILIGHT_NOTIFICATIONS_ENABLED)
        val progress = settings.getBoolean(MainViewModel.KEY_HILIGHT_PROGRESS_ENABLED)
        if (!notifications && !progress) return
        val appContext = context.applicationContext
        val color = notification.color.takeIf { it != Notification.COLOR_DEFAULT } ?: DEFAULT_COLOR
        val max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
        scope.launch {
            if (!HilightLights.isModeSupported(appContext)) return@launch
            if (progress && max > 0) {
                HilightLights.showProgress(appContext, color, notification.extras.getInt(Notification.EXTRA_PROGRESS) / max.toFloat())
            } else if (notifications) {
                HilightLights.play(appContext, HilightEffect(HilightPattern.GLOW, color, GLOW_MS))
            }
        }
    }
}
