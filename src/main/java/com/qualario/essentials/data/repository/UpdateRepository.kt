/*
 * Fetches a JSON update manifest over HTTP and turns it into one UpdateInfo for the caller.
 * UpdateRepository holds no state. checkForUpdates opens a connection, reads the body, picks
 * either the stable or the beta entry, and maps it to a fixed changelog and download link. It
 * disconnects before returning.
 */
package com.qualario.essentials.data.repository

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.JsonParser
import com.qualario.essentials.domain.model.UpdateInfo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateRepository {

    /**
     * Checks for stable/beta updates on the IO dispatcher, using ~10s connect/read timeouts.
     * Returns null when the request fails or the response can't be used.
     */
    suspend fun checkForUpdates(
        context: Context,
        isPreReleaseCheckEnabled: Boolean,
        currentVersion: String
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        val updateUrl = "https://releases.example/dev/updates.json"

        val url = try {
            URL(updateUrl)
        } catch (_: Exception) { return@withContext null }

        val connection = try {
            url.openConnection() as HttpURLConnection
        } catch (_: Exception) { return@withContext null }

        try {
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Cache-Control", "no-cache")

                // Reading responseCode sends the request, so the timeouts and header must be set
                // before this line.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null

                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // Refuse oversized responses.
                if (body.length > 32_768) return@withContext null

                // asJsonObject, getAsJsonObject and asInt throw on mistyped or missing values, and
                // the outer catch turns those failures into null.
                val json = JsonParser.parseString(body).asJsonObject
                val stable = json.getAsJsonObject("stable") ?: return@withContext null
                // Beta is considered only when pre-release checks are enabled and "beta" is a JSON
                // object.
                val beta  = if (isPreReleaseCheckEnabled && json.has("beta") && json.get("beta").isJsonObject) {
                    json.getAsJsonObject("beta")
                } else null

                // Beta wins only with a strictly higher versionCode: beta 41 against stable 40
                // picks beta, while equal codes keep stable.
                val latestData = if (beta != null && beta.get("versionCode").asInt > stable.get("versionCode").asInt) beta else stable
                // Reference equality shows which object was picked, so isBeta is true only when
                // the beta entry won.
                val isBeta = latestData === beta

                val tagName = latestData.get("version").asString.take(80)
                val changelog = if (isBeta) "Beta build: new features may not have been fully tested." else "Stable Horyvo update."
                val downloadUrl = if (isBeta) "https://releases.example/dev/beta-download" else "https://releases.example/dev/download"
                val minRequiredCode = 28
                // The check is strict, so a versionCode of 29 is supported and 28 is not.
                val isSupported = latestData.get("versionCode").asInt > minRequiredCode

                UpdateInfo(
                    versionName = tagName,
                    changelog = changelog,
                    downloadUrl = downloadUrl,
                    isSupported = isSupported,
                    isUpdateAvailable = latestData.get("versionCode").asLong > PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                )
            } finally {
                // Runs on every path, including the early null returns inside the try.
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
