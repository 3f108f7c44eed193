/*
 * Fetches the GitHub user only when a token is stored but no user is held yet, so repeated calls
 * do nothing once a user exists.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualario.essentials.domain.model.github.GitHubUser
import com.qualario.essentials.viewmodels.GitHubAuthViewModel

private fun syncGitHubUser(
    gitHubAuthViewModel: GitHubAuthViewModel,
    context: Context,
    gitHubTokenState: MutableState<String?>,
    gitHubUserState: State<GitHubUser?>
) {
    val token = gitHubTokenState.value
    // A null token or an already present user returns without calling the view model.
    if (token != null && gitHubUserState.value == null) {
        gitHubAuthViewModel.loadUser(token, context)
    }
}
