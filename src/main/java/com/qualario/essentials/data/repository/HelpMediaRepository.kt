/*
 * Finds a feature's help media (a "how to use" image or video) in the help index that the app's
 * server publishes at INDEX_URL: a JSON object from feature id to {"url": …, "type": …}. The index
 * is fetched once per process on the IO dispatcher and kept; a failed fetch keeps nothing, so the
 * next lookup tries again. One instance serves the whole app.
 */
package com.qualario.essentials.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HelpMediaRepository private constructor() {
    private val mutex = Mutex()
    private var index: Map<String, FeatureHelpMedia>? = null

    /** The help media of [featureId], or null when the index has none or can't be fetched. */
    suspend fun getHelpMediaForFeature(featureId: String): FeatureHelpMedia? =
        mutex.withLock { index ?: fetchIndex()?.also { index = it } }?.get(featureId)

    private suspend fun fetchIndex(): Map<String, FeatureHelpMedia>? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(INDEX_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                Gson().fromJson<Map<String, FeatureHelpMedia>>(
                    text, object : TypeToken<Map<String, FeatureHelpMedia>>() {}.type
                )?.filterValues { it.url.isNotBlank() }
            } finally {
                connection.disconnect()
            }
        }.onFailure { Log.w(TAG, "Help index could not be loaded", it) }.getOrNull()
    }

    companion object {
        private const val TAG = "HelpMediaRepository"
        const val INDEX_URL = "https://releases.example/help/media.json"
        private const val TIMEOUT_MS = 10_000

        @Volatile
        private var instance: HelpMediaRepository? = null

        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): HelpMediaRepository =
            instance ?: synchronized(this) { instance ?: HelpMediaRepository().also { instance = it } }
    }
}
