/*
 * Brings up, at process start, the app's services that enabled features need. Today that is the
 * notification listener: when the user has granted notification access, the system is asked to
 * bind it again (it may have dropped the binding while the app was stopped or updated), so
 * notification triggers, media actions and the island hear notifications from the start. The
 * services of other features are started here as they join the build.
 */
package com.qualario.essentials.utils

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.island.service.IslandService
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.viewmodels.MainViewModel

object ServiceUtils {

    fun startRequiredServices(context: Context) {
        if (AppPermission.NOTIFICATION_LISTENER.isGranted(context)) {
            NotificationListenerService.requestRebind(ComponentName(context, NotificationListener::class.java))
        }
        // The island, when its switch is on.
        if (SettingsRepository(context).getBoolean(MainViewModel.KEY_ISLAND_ENABLED)) IslandService.sync(context, true)
    }
}
