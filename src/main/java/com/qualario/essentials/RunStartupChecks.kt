/*
 * Runs startup work in a fixed order: refresh the view model, ask for notification permission if
 * it is off, check for updates unless one is already known, then load the tracked repos.
 */
package com.qualario.essentials

import android.content.Context

fun runStartupChecks(activity: MainActivity, context: Context) {
    activity.viewModel.check(context)
    if (!activity.viewModel.isPostNotificationsEnabled.value) {
        activity.viewModel.requestNotificationPermission(activity)
    }

    // Only check for updates if no update is already known to be available
    if (!activity.viewModel.isUpdateAvailable.value) {
        activity.viewModel.checkForUpdates(context, false)
    }

    // Load tracked repos
    activity.updatesViewModel.loadTrackedRepos(context)
}
