/*
 * Fills the view model's edit state for a tracked repo: first the installed app for its mapped
 * package, then repo info, latest release and readme fetched with the stored token. Null info or
 * release results keep the earlier values.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.TrackedRepo
import com.qualario.essentials.utils.AppUtil

/**
 * Prepares UI state for editing a tracked repo, loading info from the API.
 */
suspend fun AppUpdatesViewModel.prepareEdit(repo: TrackedRepo, context: Context) {
    if (repo.mappedPackageName != null) {
        val apps = AppUtil.getAppsByPackageNames(context, listOf(repo.mappedPackageName))
        // Null when no app comes back for the mapped package.
        _selectedApp.value = apps.firstOrNull()
    }
    
    try {
        val token = SettingsRepository(context).getGitHubToken()
        val infoResult = gitHubRepository.getRepoInfo(repo.owner, repo.name, token)
        val releaseResult = gitHubRepository.getLatestRelease(repo.owner, repo.name, token)
        
        if (infoResult != null) _searchResult.value = infoResult
        if (releaseResult != null) _latestRelease.value = releaseResult
        _readmeContent.value = gitHubRepository.getReadme(repo.owner, repo.name, token)
    } catch (e: Exception) {
        // Only a rate limit sets an error; any other failure leaves the state as fetched so far.
        if (e.message == "RATE_LIMIT") {
            _errorMessage.value = context.getString(R.string.error_rate_limited)
        }
    }
}
