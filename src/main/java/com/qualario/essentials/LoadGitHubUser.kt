/*
 * Starts a user fetch through the auth view model only when a token is present and no user has
 * been loaded yet, so an existing user is never refetched.
 */
package com.qualario.essentials

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualario.essentials.domain.model.github.GitHubUser

fun loadGitHubUser(
    activity: MainActivity,
    context: Context,
    gitHubToken: MutableState<String?>,
    gitHubUser: State<GitHubUser?>,
) {
    // Load user info if we have token but no cached user
    if (gitHubToken.value != null && gitHubUser.value == null) {
        activity.gitHubAuthViewModel.loadUser(gitHubToken.value!!, context)
    }
}
