/*
 * Checks the update repository for a newer release than the installed version and mirrors the
 * result into the view model's state and its companion cache. It may post a notification, then
 * records when the check ran. The checking indicator is always cleared when the function finishes.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.UpdateNotificationHelper

suspend fun checkForUpdates(context: Context, viewModel: MainViewModel) {
    try {
        // Falls back to "0.0" when the installed version can't be read
        val currentVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "0.0"
        } ?: "0.0"
        val updateInfo = viewModel.updateRepository.checkForUpdates(
            context,
            viewModel.isPreReleaseCheckEnabled.value,
            currentVersion
        )
        // A null result leaves the state, the cache and the stored check time unchanged.
        if (updateInfo != null) {
            viewModel.updateInfo.value = updateInfo
            viewModel.isUpdateAvailable.value = updateInfo.isUpdateAvailable
            // The cache is set or cleared on every result, so a negative check removes info left
            // by an earlier positive one.
            if (updateInfo.isUpdateAvailable) {
                MainViewModel.cachedIsUpdateAvailable = true
                MainViewModel.cachedUpdateInfo = updateInfo
            } else {
                MainViewModel.cachedIsUpdateAvailable = false
                MainViewModel.cachedUpdateInfo = null
            }
            // A notification needs an available update, a non-empty download URL and the user's
            // opt-in.
            if (updateInfo.isUpdateAvailable &&
                updateInfo.downloadUrl.isNotEmpty() &&
                viewModel.isUpdateNotificationEnabled.value
            ) {
                UpdateNotificationHelper.showUpdateNotification(
                    context,
                    updateInfo.versionName,
                    updateInfo.downloadUrl
                )
            }
            // The time is kept in memory and also persisted under last_update_check_time.
            viewModel.lastUpdateCheckTime = System.currentTimeMillis()
            viewModel.settingsRepository.putLong(
                "last_update_check_time",
                viewModel.lastUpdateCheckTime
            )
        }
    } catch (e: Exception) {
        // Errors are logged and swallowed, so callers never see an exception from this function.
        e.printStackTrace()
    } finally {
        // This runs on success, on a null result and on failure, so the indicator never stays on.
        viewModel.isCheckingUpdate.value = false
    }
}
