/*
 * Loads the cached GitHub user first, then the tracked repositories, each through its own view
 * model with the same context.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import com.qualario.essentials.viewmodels.AppUpdatesViewModel
import com.qualario.essentials.viewmodels.GitHubAuthViewModel

private fun loadCachedData(
    gitHubAuthViewModel: GitHubAuthViewModel,
    context: Context,
    updatesViewModel: AppUpdatesViewModel
) {
    gitHubAuthViewModel.loadCachedUser(context)
    updatesViewModel.loadTrackedRepos(context)
}
