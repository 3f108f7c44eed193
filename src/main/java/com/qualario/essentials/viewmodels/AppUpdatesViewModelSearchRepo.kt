/*
 * Looks up an owner and repo to add: the repo info must exist and a release with an .apk asset
 * must be found before the search result, release and readme are published and an installed app
 * match is tried. Each failed step sets its own error message, and the finally block always clears
 * the searching flag.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository

/**
 * Fetches repository info and latest release, resolving state and errors.
 */
suspend fun AppUpdatesViewModel.searchRepo(context: Context, owner: String, repo: String) {
    try {
        val token = SettingsRepository(context).getGitHubToken()
        val infoResult = gitHubRepository.getRepoInfo(owner, repo, token)
        if (infoResult != null) {
            // Try stable first, but fallback to pre-release if it's the only one available
            var releaseResult = gitHubRepository.getLatestRelease(owner, repo, token)
            var isPreRelease = false
            
            // When there is no latest release, the first entry of all releases is used and marked
            // as a pre-release.
            if (releaseResult == null) {
                val allReleases = gitHubRepository.getReleases(owner, repo, token)
                releaseResult = allReleases.firstOrNull()
                isPreRelease = releaseResult != null
            }
            
            if (releaseResult != null) {
                // A release with no asset ending in .apk is rejected even though the repo exists.
                if (releaseResult.assets.any { it.name.endsWith(".apk") }) {
                    _searchResult.value = infoResult
                    _latestRelease.value = releaseResult
                    _readmeContent.value = gitHubRepository.getReadme(owner, repo, token)
                    
                    // This only turns pre-releases on, so an earlier true value survives a stable
                    // result.
                    if (isPreRelease || releaseResult.prerelease) {
                        _allowPreReleases.value = true
                    }
                    
                    // Try to find matching installed app
                    findMatchingApp(context, infoResult.name)
                } else {
                    _errorMessage.value = context.getString(R.string.error_no_apk_found)
                }
            } else {
                _errorMessage.value = context.getString(R.string.error_no_apk_found)
            }
        } else {
            _errorMessage.value = context.getString(R.string.error_repo_not_found)
        }
    } catch (e: Exception) {
        // The match is on the exact message text, so the rate limit must be thrown with that
        // message.
        if (e.message == "RATE_LIMIT") {
            _errorMessage.value = context.getString(R.string.error_rate_limited)
        } else {
            _errorMessage.value = context.getString(R.string.error_generic_search)
        }
    } finally {
        _isSearching.value = false
    }
}
