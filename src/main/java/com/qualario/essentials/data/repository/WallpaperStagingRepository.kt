/*
 * Tomorrow's wallpaper, staged by hand: candidates come from the wallpaper source's photo API
 * (api.unsplash.com, with the API key the user set), and the chosen one is written as
 * tomorrow.json to the signed-in GitHub user's "wallpapers" repository through GitHub's contents
 * API, where the daily wallpaper picks it up. Staging null deletes that file. Every call runs on
 * the IO dispatcher; a network or HTTP failure gives an empty list, null or false.
 */
package com.qualario.essentials.data.repository

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.qualario.essentials.domain.model.WallpaperInfo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WallpaperStagingRepository(private val settingsRepository: SettingsRepository) {
    private val gson = Gson()

    /** A batch of random photos of the source, or an empty list when the key is refused. */
    suspend fun fetchCandidates(apiKey: String): List<WallpaperInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val body = request("$SOURCE_API/photos/random?count=$BATCH&orientation=portrait", "GET", "Client-ID $apiKey")
                ?: return@runCatching emptyList()
            JsonParser.parseString(body).asJsonArray.map { it.asJsonObject.toInfo() }
        }.getOrDefault(emptyList())
    }

    /** What tomorrow.json holds now, or null when nothing is staged or it can't be read. */
    suspend fun getStagedWallpaper(): WallpaperInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val content = stagedFile()?.get("content")?.asString ?: return@runCatching null
            gson.fromJson(String(Base64.decode(content, Base64.DEFAULT)), WallpaperInfo::class.java)
        }.getOrNull()
    }

    /**
     * Writes [info] as tomorrow's wallpaper, or deletes tomorrow.json when [info] is null (nothing
     * staged counts as cleared). False without a GitHub token or when GitHub refuses.
     */
    suspend fun stageTomorrowWallpaper(info: WallpaperInfo?): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val path = filePath() ?: return@runCatching false
            val sha = stagedFile()?.get("sha")?.asString
            val payload = JsonObject().apply {
                addProperty("message", if (info == null) "Clear tomorrow's wallpaper" else "Stage tomorrow's wallpaper ${info.id}")
                sha?.let { addProperty("sha", it) }
                info?.let { addProperty("content", Base64.encodeToString(gson.toJson(it).toByteArray(), Base64.NO_WRAP)) }
            }
            when {
                info != null -> request(path, "PUT", token(), payload.toString()) != null
                sha == null -> true
                else -> request(path, "DELETE", token(), payload.toString()) != null
            }
        }.getOrDefault(false)
    }

    private fun token(): String? = settingsRepository.getGitHubToken()?.let { "Bearer $it" }

    /** tomorrow.json's contents URL in the signed-in user's repository; null when signed out. */
    private fun filePath(): String? {
        val auth = token() ?: return null
        val user = request("$GITHUB_API/user", "GET", auth) ?: return null
        val login = JsonParser.parseString(user).asJsonObject.get("login").asString
        return "$GITHUB_API/repos/$login/$STAGING_REPO/contents/$STAGED_FILE"
    }

    private fun stagedFile(): JsonObject? =
        filePath()?.let { request(it, "GET", token()) }?.let { JsonParser.parseString(it).asJsonObject }

    private fun JsonObject.toInfo() = WallpaperInfo(
        id = get("id").asString,
        imageUrl = getAsJsonObject("urls").get("regular").asString,
        author = getAsJsonObject("user").get("name").asString,
        pageUrl = getAsJsonObject("links").get("html").asString
    )

    /** The answer's body on a 2xx, else null. */
    private fun request(url: String, method: String, auth: String?, body: String? = null): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            auth?.let { connection.setRequestProperty("Authorization", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val SOURCE_API = "https://api.unsplash.com"
        const val GITHUB_API = "https://api.github.com"
        const val STAGING_REPO = "wallpapers"
        const val STAGED_FILE = "tomorrow.json"
        const val BATCH = 10
    }
}
