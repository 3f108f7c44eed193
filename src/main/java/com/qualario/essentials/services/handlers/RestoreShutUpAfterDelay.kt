/*
 * Suspends for the user's configured restore delay, then posts the restore notification for the
 * given config and auto-archive package.
 */
package com.qualario.essentials.services.handlers

import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.ShutUpAppConfig
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun AppFlowHandler.restoreShutUpAfterDelay(
    repository: SettingsRepository,
    config: ShutUpAppConfig?,
    autoArchivePackage: String?
) {
    val delaySeconds = repository.getShutUpRestoreDelay()
    // The stored delay is in seconds, so 5 becomes 5000 ms.
    delay((delaySeconds * 1000L).milliseconds)
    showRestoreNotification(config, autoArchivePackage)
}
