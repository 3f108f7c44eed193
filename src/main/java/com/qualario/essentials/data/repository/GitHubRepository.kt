/*
 * Reads public repositories from the GitHub REST API (api.github.com): a repository's details, its
 * newest stable release, all its releases (newest first, pre-releases included) and its README.
 * Requests run on the IO dispatcher and carry the signed-in user's token when there is one. A
 * repository or release that doesn't exist reads as null (an empty list for releases); a rate-limit
 * answer throws Exception("RATE_LIMIT"); any other failure throws.
 */
package com.qualario.essentials.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.domain.model.github.Release
import com.qualario.essentials.domain.model.github.RepoInfo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubRepository {

    private val gson = Gson()

    suspend fun getRepoInfo(owner: String, repo: String, token: String?): RepoInfo? =
        get("repos/$owner/$repo", token)?.let { gson.fromJson(it, RepoInfo::class.java) }

    suspend fun getLatestRelease(owner: String, repo: String, token: String?): Release? =
        get("repos/$owner/$repo/releases/latest", token)?.let { gson.fromJson(it, Release::class.java) }

    suspend fun getReleases(owner: String, repo: String, token: String?): List<Release> =
        get("repos/$owner/$repo/releases", token)
            ?.let { gson.fromJson<List<Release>>(it, object : TypeToken<List<Release>>() {}.type) }
            .orEmpty()

    /** The README as plain text (GitHub's raw media type), or null when the repository has none. */
    suspend fun getReadme(owner: String, repo: String, token: String?): String? =
        get("repos/$owner/$repo/readme", token, accept = "application/vnd.github.raw+json")

    /**
     * The body of GET [path] on the API, or null for 404. GitHub answers an exhausted rate limit
     * with 403 or 429 and the header x-ratelimit-remaining: 0 (429 alone for the secondary limit).
     */
    private suspend fun get(path: String, token: String?, accept: String = "application/vnd.github+json"): String? =
        withContext(Dispatchers.IO) {
            val connection = URL("$API/$path").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Accept", accept)
                connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                val code = connection.responseCode
                val rateLimited = code == 429 ||
                    (code == 403 && connection.getHeaderField("x-ratelimit-remaining") == "0")
                when {
                    rateLimited -> throw Exception("RATE_LIMIT")
                    code == HttpURLConnection.HTTP_NOT_FOUND -> null
                    code != HttpURLConnection.HTTP_OK -> throw IOException("GitHub answered $code for $path")
                    else -> connection.inputStream.bufferedReader().use { it.readText() }
                }
            } finally {
                connection.disconnect()
            }
        }

    private companion object {
        const val API = "https://api.github.com"
    }
}
