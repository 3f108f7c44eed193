/*
 * Holds the signed-in GitHub user. loadCachedUser shows the user saved by the last sign-in at
 * once; loadUser asks the GitHub API for the token's user off the main thread and caches it.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.github.GitHubUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * The UI reads gitHubUser as Compose state. The two loaders meet at KEY_USER: loadUser saves a
 * parsed user there, and loadCachedUser parses it back. The state is replaced only after a load
 * produces a result, so whichever loader finishes last decides what is shown.
 */
class GitHubAuthViewModel : ViewModel() {

    val gitHubUser: MutableState<GitHubUser?> = mutableStateOf(null)

    fun loadCachedUser(context: Context) {
        val json = SettingsRepository(context).getString(KEY_USER, null) ?: return
        // A missing key returns before the state changes, but unreadable cached JSON sets the user
        // to null.
        gitHubUser.value = runCatching { Gson().fromJson(json, GitHubUser::class.java) }.getOrNull()
    }

    /** A failed request leaves the current user as it is. */
    fun loadUser(token: String, context: Context) {
        viewModelScope.launch {
            // The blocking request runs on IO. runCatching turns any exception into null, and a
            // null result ends the launch without changing anything.
            val json = withContext(Dispatchers.IO) {
                runCatching {
                    val connection = URL(USER_URL).openConnection() as HttpURLConnection
                    try {
                        connection.setRequestProperty("Authorization", "Bearer $token")
                        connection.setRequestProperty("Accept", "application/vnd.github+json")
                        // Only a 200 response is read; any other status, such as a rejected token,
                        // gives null.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            connection.inputStream.bufferedReader().use { it.readText() }
                        } else null
                    } finally {
                        // The finally block disconnects whether reading succeeded or threw.
                        connection.disconnect()
                    }
                }.getOrNull()
            } ?: return@launch
            val user = runCatching { Gson().fromJson(json, GitHubUser::class.java) }.getOrNull() ?: return@launch
            // Saving the re-serialized user, not the raw response, keeps only the fields
            // GitHubUser maps.
            SettingsRepository(context).putString(KEY_USER, Gson().toJson(user))
            gitHubUser.value = user
        }
    }

    private companion object {
        const val USER_URL = "https://api.github.com/user"
        const val KEY_USER = "github_user"
    }
}
