/*
 * Reads a place out of a maps link, for the location trigger. findUrl picks the first web or geo
 * link out of shared text ("Home https://maps.app.goo.gl/abc" gives the link). resolve follows a
 * short link's redirects (without loading the page) to the full link, then takes the coordinates
 * from it: "@lat,lng", "!3dlat!4dlng", a "q", "query", "ll" or "destination" parameter holding
 * "lat,lng", or "geo:lat,lng". The place name comes from a "/place/<name>/" segment or a "q" that
 * is text. A link without coordinates throws IllegalArgumentException.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

object MapsLinkParser {

    /** A resolved place: its coordinates and, when the link names it, its name. */
    data class Place(val latitude: Double, val longitude: Double, val name: String?)

    private val urlPattern = Regex("""(https?://\S+|geo:[^\s]+)""", RegexOption.IGNORE_CASE)
    private val coordinates = Regex("""(-?\d{1,3}(?:\.\d+)?)\s*,\s*(-?\d{1,3}(?:\.\d+)?)""")
    private val atPattern = Regex("""@(-?\d{1,3}\.\d+),(-?\d{1,3}\.\d+)""")
    private val dataPattern = Regex("""!3d(-?\d{1,3}\.\d+)!4d(-?\d{1,3}\.\d+)""")
    private val placePattern = Regex("""/place/([^/?]+)""")
    private val coordinateParams = listOf("q", "query", "ll", "destination", "daddr")

    /** The first link in [text], or null when it holds none. */
    fun findUrl(text: String): String? = urlPattern.find(text)?.value?.trimEnd('.', ',', ')')

    /** The place that [link] points at; short links are expanded over the network first. */
    suspend fun resolve(context: Context, link: String): Place {
        val url = findUrl(link) ?: link.trim()
        val full = if (isShortLink(url)) withContext(Dispatchers.IO) { expand(url) } else url
        return parse(full) ?: throw IllegalArgumentException("No coordinates in $full")
    }

    /** The place in a full maps link, or null when the link holds no coordinates. */
    fun parse(link: String): Place? {
        val decoded = URLDecoder.decode(link, "UTF-8")
        val name = placePattern.find(decoded)?.groupValues?.get(1)?.replace('+', ' ')
        if (decoded.startsWith("geo:", ignoreCase = true)) {
            val origin = coordinates.find(decoded.substringAfter(':').substringBefore('?')) ?: return null
            val queried = coordinates.matchEntire(decoded.substringAfter("?q=", "").substringBefore('&').substringBefore('(').trim())
            val atZero = origin.groupValues[1].toDouble() == 0.0 && origin.groupValues[2].toDouble() == 0.0
            val match = if (atZero && queried != null) queried else origin
            val label = decoded.substringAfter("?q=", "").substringAfter('(', "").substringBefore(')')
            return place(match, label.takeIf { it.isNotBlank() } ?: name)
        }
        dataPattern.find(decoded)?.let { return place(it, name) }
        val uri = Uri.parse(link)
        for (param in coordinateParams) {
            val value = runCatching { uri.getQueryParameter(param) }.getOrNull() ?: continue
            val match = coordinates.matchEntire(value.trim())
            if (match != null) return place(match, name)
        }
        atPattern.find(decoded)?.let { return place(it, name ?: textQuery(uri)) }
        return null
    }

    private fun place(match: MatchResult, name: String?): Place? {
        val lat = match.groupValues[1].toDoubleOrNull() ?: return null
        val lng = match.groupValues[2].toDoubleOrNull() ?: return null
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return Place(lat, lng, name)
    }

    private fun textQuery(uri: Uri): String? =
        runCatching { uri.getQueryParameter("q") }.getOrNull()?.takeIf { coordinates.matchEntire(it.trim()) == null }

    private fun isShortLink(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty().lowercase()
        return host == "maps.app.goo.gl" || host == "goo.gl" || host == "g.co"
    }

    /** Follows up to five redirects and returns the last location. */
    private fun expand(url: String): String {
        var current = url
        repeat(5) {
            val connection = URL(current).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.requestMethod = "HEAD"
                val next = connection.getHeaderField("Location")
                if (connection.responseCode !in 300..399 || next == null) return current
                current = URL(URL(current), next).toString()
            } finally {
                connection.disconnect()
            }
        }
        return current
    }
}
