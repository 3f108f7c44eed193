/*
 * What the link sheet asks for about a link: the apps that open it (ACTION_VIEW, browsable) and
 * the apps it can be shared to (ACTION_SEND as plain text), both without this app and sorted by
 * label; and its preview, read from the page's meta tags (Open Graph first, then Twitter cards,
 * then the plain title, description and icon link). A page that can't be fetched gives null.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The part of a page read for its preview; the head with its meta tags comes first. */
private const val MAX_PAGE_CHARS = 256 * 1024
private const val TIMEOUT_MS = 10_000

fun queryOpenWithApps(context: Context, uri: Uri): List<ResolvedAppInfo> =
    resolve(context, Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))

fun queryShareWithApps(context: Context, uri: Uri): List<ResolvedAppInfo> =
    resolve(context, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, uri.toString()))

private fun resolve(context: Context, intent: Intent): List<ResolvedAppInfo> {
    val pm = context.packageManager
    return pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        .filter { it.activityInfo.packageName != context.packageName }
        .map { ResolvedAppInfo(it, it.loadLabel(pm).toString()) }
        .sortedBy { it.label.lowercase() }
}

suspend fun fetchLinkPreviewData(uri: Uri): LinkPreviewData? = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            if (connection.responseCode !in 200..299) return@runCatching null
            val html = connection.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(MAX_PAGE_CHARS)
                var read = 0
                while (read < buffer.size) {
                    val n = reader.read(buffer, read, buffer.size - read)
                    if (n < 0) break
                    read += n
                }
                String(buffer, 0, read)
            }
            parsePreview(html, uri.toString())
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

private val TAG = Regex("<(meta|link)\\b[^>]*>", RegexOption.IGNORE_CASE)
private val ATTRIBUTE = Regex("([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")
private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

/** The preview of [html] loaded from [base]; relative image and icon addresses are made absolute. */
private fun parsePreview(html: String, base: String): LinkPreviewData? {
    val meta = mutableMapOf<String, String>()
    var icon: String? = null
    TAG.findAll(html).forEach { tag ->
        val attrs = ATTRIBUTE.findAll(tag.value).associate { m ->
            m.groupValues[1].lowercase() to Html.fromHtml(m.groupValues[3].ifEmpty { m.groupValues[4] }, 0).toString().trim()
        }
        if (tag.groupValues[1].equals("meta", ignoreCase = true)) {
            val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: return@forEach
            attrs["content"]?.takeIf { it.isNotEmpty() }?.let { meta.putIfAbsent(key, it) }
        } else if (icon == null && attrs["rel"]?.lowercase()?.split(' ')?.contains("icon") == true) {
            icon = attrs["href"]
        }
    }
    val title = meta["og:title"] ?: meta["twitter:title"]
        ?: TITLE.find(html)?.groupValues?.get(1)?.let { Html.fromHtml(it, 0).toString().trim() }?.ifEmpty { null }
    val description = meta["og:description"] ?: meta["twitter:description"] ?: meta["description"]
    val image = meta["og:image"] ?: meta["twitter:image"]
    val preview = LinkPreviewData(
        imageUrl = image?.let { absolute(base, it) },
        faviconUrl = absolute(base, icon ?: "/favicon.ico"),
        title = title,
        description = description
    )
    return preview.takeIf { title != null || description != null || image != null }
}

private fun absolute(base: String, address: String): String? = runCatching { URL(URL(base), address).toString() }.getOrNull()
