/*
 * Stand-in for the web servers the app calls: the GitHub REST API (api.github.com), GitHub's
 * release downloads (github.com) and the app's update manifest (releases.example). One local HTTP
 * server on 127.0.0.1 answers as those hosts do, from what a test or a run puts into it:
 * repositories with their releases (each .apk asset served as bytes) and README, the signed-in
 * user, an exhausted rate limit, and the manifest's text. Unknown paths answer 404 as GitHub does.
 * For wallpaper staging it also keeps repository files written through GitHub's contents API
 * (read, create or update with the file's sha, delete) and plays the wallpaper source
 * (api.unsplash.com): random photos for the one API key it accepts.
 * Any other https page a test puts in with page() (help media, link previews) is served too,
 * and shortener() plays a link shortener at an address: a JSON POST of {"url", "alias"} to its
 * root stores the alias (a new one when none is given) and answers {"short_url"}; a GET of the
 * short link redirects to the stored URL.
 *
 * The code's URLs stay as written: creating a WebStandIn routes https connections to those hosts
 * to this server (a java.net URLStreamHandlerFactory, set once per JVM, that rewrites
 * https://host/path to http://127.0.0.1:<port>/host/path); https to any other host, and every
 * host once the stand-in is closed, goes out as usual.
 */
package stubs.http

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Base64

class WebStandIn : Closeable {

    private class Repo(val owner: String, val name: String, val description: String?, var readme: String?) {
        /** Newest first, as GitHub lists them. */
        val releases = mutableListOf<Release>()
    }

    private class Release(val tag: String, val body: String, val prerelease: Boolean, val assets: Map<String, ByteArray>)

    private val repos = mutableMapOf<String, Repo>()
    private var user: Map<String, Any?>? = null
    private var manifest: Pair<Int, String>? = null
    private val pages = mutableMapOf<String, Pair<String, ByteArray>>()
    private val gson = Gson()
    /** Repository files by "owner/name/path" (lower-case repository). */
    private val files = mutableMapOf<String, String>()
    private var sourceKey: String? = null
    private val photos = mutableListOf<String>()
    /** The link shortener hosts, and each one's stored URL by "host/alias". */
    private val shorteners = mutableSetOf<String>()
    private val shortLinks = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** While true every api.github.com request gets GitHub's rate-limit answer. */
    @Volatile
    var rateLimited = false

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } catch (e: Exception) {
                send(exchange, 500, e.toString())
            } finally {
                exchange.close()
            }
        }
        server.start()
        route(server.address.port)
    }

    @Synchronized
    fun repository(owner: String, name: String, description: String? = null, readme: String? = null) {
        repos["$owner/$name".lowercase()] = Repo(owner, name, description, readme)
    }

    /** Publishes a release as the repository's newest; by default with one APK named after the repository. */
    @Synchronized
    fun release(
        owner: String,
        name: String,
        tag: String,
        body: String = "",
        prerelease: Boolean = false,
        assets: Map<String, ByteArray> = mapOf("$name.apk" to "APK $name $tag".toByteArray())
    ) {
        repos.getValue("$owner/$name".lowercase()).releases.add(0, Release(tag, body, prerelease, assets))
    }

    /** The account GET /user answers with when a token is sent. */
    @Synchronized
    fun user(login: String, name: String? = null) {
        user = mapOf("login" to login, "name" to name, "avatar_url" to "https://avatars.githubusercontent.com/$login")
    }

    /** What https://releases.example/dev/updates.json answers. */
    @Synchronized
    fun manifest(body: String, status: Int = 200) {
        manifest = status to body
    }

    /** The wallpaper source: answers [key] with the photos [ids], each credited to "Author <id>". */
    @Synchronized
    fun wallpaperSource(key: String, vararg ids: String) {
        sourceKey = key
        photos.clear()
        photos.addAll(ids)
    }

    /** The text of [path] in the repository, as the contents API last wrote it; null when absent. */
    @Synchronized
    fun file(owner: String, name: String, path: String): String? = files["$owner/$name".lowercase() + "/$path"]

    /**
     * Serves [body] as [type] at the https [url] (any host: help media, link previews, the link
     * shortener), for GET and POST alike; the host is routed here while this stand-in runs.
     */
    @Synchronized
    fun page(url: String, body: ByteArray, type: String = "text/html; charset=utf-8") {
        val target = URL(url)
        pages["/${target.host}${target.path}"] = type to body
        routeHost(target.host)
    }

    /** Plays a link shortener at [address]'s host while this stand-in runs. */
    @Synchronized
    fun shortener(address: String = "https://shortener.example") {
        val host = URL(address).host
        shorteners.add(host)
        routeHost(host)
    }

    private fun routeHost(host: String) =
        System.setProperty(HOSTS_PROPERTY, (System.getProperty(HOSTS_PROPERTY).orEmpty() + "," + host).trim(','))

    override fun close() {
        // Another stand-in may have taken the route since; only this one's route is removed.
        if (System.getProperty(PORT_PROPERTY) == server.address.port.toString()) System.clearProperty(PORT_PROPERTY)
        server.stop(0)
    }

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestURI.path.removePrefix("/").substringBefore('/')
        val path = exchange.requestURI.path.removePrefix("/$host")
        pages[exchange.requestURI.path]?.let { (type, body) ->
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            return exchange.responseBody.write(body)
        }
        if (host in shorteners) return shorten(exchange, host, path)
        when (host) {
            "api.github.com" -> api(exchange, path)
            "github.com" -> download(exchange, path)
            "api.unsplash.com" -> source(exchange, path)
            "releases.example" -> manifest?.takeIf { path == "/dev/updates.json" }
                ?.let { (status, body) -> send(exchange, status, body) }
                ?: notFound(exchange)
            else -> notFound(exchange)
        }
    }

    private fun api(exchange: HttpExchange, path: String) {
        if (rateLimited) {
            exchange.responseHeaders.add("x-ratelimit-limit", "60")
            exchange.responseHeaders.add("x-ratelimit-remaining", "0")
            return json(exchange, 403, mapOf("message" to "API rate limit exceeded for 127.0.0.1."))
        }
        if (path == "/user") {
            val signedIn = user?.takeIf { exchange.requestHeaders.getFirst("Authorization") != null }
            return if (signedIn != null) json(exchange, 200, signedIn) else json(exchange, 401, mapOf("message" to "Requires authentication"))
        }
        val parts = path.removePrefix("/repos/").split('/')
        val repo = repos["${parts.getOrNull(0)}/${parts.getOrNull(1)}".lowercase()]
        if (!path.startsWith("/repos/") || repo == null) return notFound(exchange)
        if (parts.getOrNull(2) == "contents") return contents(exchange, "${repo.owner}/${repo.name}".lowercase() + "/" + parts.drop(3).joinToString("/"))
        when (parts.drop(2).joinToString("/")) {
            "" -> json(exchange, 200, mapOf(
                "name" to repo.name, "full_name" to "${repo.owner}/${repo.name}", "description" to repo.description,
                "stargazers_count" to 0, "html_url" to "https://github.com/${repo.owner}/${repo.name}",
                "owner" to mapOf("login" to repo.owner)
            ))
            "releases" -> json(exchange, 200, repo.releases.map { releaseJson(repo, it) })
            "releases/latest" -> repo.releases.firstOrNull { !it.prerelease }
                ?.let { json(exchange, 200, releaseJson(repo, it)) } ?: notFound(exchange)
            "readme" -> {
                val readme = repo.readme ?: return notFound(exchange)
                val raw = exchange.requestHeaders.getFirst("Accept").orEmpty().contains("raw")
                if (raw) send(exchange, 200, readme, "text/plain")
                else json(exchange, 200, mapOf(
                    "name" to "README.md", "encoding" to "base64",
                    "content" to Base64.getEncoder().encodeToString(readme.toByteArray())
                ))
            }
            else -> notFound(exchange)
        }
    }

    /** GitHub's contents API on [key] ("owner/name/path"): a write needs a token, and the file's sha once it exists. */
    private fun contents(exchange: HttpExchange, key: String) {
        val current = files[key]
        val sha = current?.let { sha(it) }
        if (exchange.requestMethod == "GET") {
            return current?.let {
                json(exchange, 200, mapOf("sha" to sha, "content" to Base64.getEncoder().encodeToString(it.toByteArray())))
            } ?: notFound(exchange)
        }
        if (exchange.requestHeaders.getFirst("Authorization") == null) return json(exchange, 401, mapOf("message" to "Requires authentication"))
        val body = gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java)
        if (body["sha"] != sha) return json(exchange, if (current == null) 404 else 409, mapOf("message" to "sha does not match"))
        when (exchange.requestMethod) {
            "PUT" -> {
                files[key] = String(Base64.getDecoder().decode(body["content"] as String))
                json(exchange, if (current == null) 201 else 200, mapOf("content" to mapOf("sha" to sha(files.getValue(key)))))
            }
            "DELETE" -> {
                files.remove(key)
                json(exchange, 200, mapOf("content" to null))
            }
            else -> json(exchange, 405, mapOf("message" to "Method not allowed"))
        }
    }

    /** The shortener at [host]: POST / stores a link, GET /alias redirects to it. */
    private fun shorten(exchange: HttpExchange, host: String, path: String) {
        if (exchange.requestMethod == "GET") {
            val url = shortLinks["$host$path"] ?: return notFound(exchange)
            exchange.responseHeaders.add("Location", url)
            return send(exchange, 302, "")
        }
        if (exchange.requestMethod != "POST" || path != "/") return json(exchange, 405, mapOf("error" to "Method not allowed"))
        val body = runCatching { gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java) }.getOrNull()
        val url = body?.get("url") as? String
        if (url == null || !Regex("https?://\\S+").matches(url)) return json(exchange, 400, mapOf("error" to "not a web address"))
        var alias = body["alias"] as? String
        if (alias != null && !Regex("[A-Za-z0-9_-]+").matches(alias)) return json(exchange, 400, mapOf("error" to "alias has other than letters, digits, - and _"))
        if (alias != null && shortLinks["$host/$alias"].let { it != null && it != url }) return json(exchange, 409, mapOf("error" to "alias taken"))
        if (alias == null) alias = generateSequence(shortLinks.size + 1) { it + 1 }.map { it.toString(36) }.first { "$host/$it" !in shortLinks }
        shortLinks["$host/$alias"] = url
        json(exchange, 201, mapOf("short_url" to "https://$host/$alias"))
    }

    private fun sha(text: String) =
        java.security.MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** GET /photos/random of the wallpaper source, for the accepted key only. */
    private fun source(exchange: HttpExchange, path: String) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Client-ID $sourceKey" || sourceKey == null) {
            return json(exchange, 401, mapOf("errors" to listOf("OAuth error: The access token is invalid")))
        }
        if (path != "/photos/random") return notFound(exchange)
        json(exchange, 200, photos.map { id ->
            mapOf(
                "id" to id, "user" to mapOf("name" to "Author $id"),
                "urls" to mapOf("regular" to "https://images.unsplash.com/photo-$id"),
                "links" to mapOf("html" to "https://unsplash.com/photos/$id")
            )
        })
    }

    private fun releaseJson(repo: Repo, release: Release): Map<String, Any?> {
        val base = "https://github.com/${repo.owner}/${repo.name}/releases"
        return mapOf(
            "tag_name" to release.tag, "name" to release.tag, "body" to release.body,
            "draft" to false, "prerelease" to release.prerelease, "html_url" to "$base/tag/${release.tag}",
            "assets" to release.assets.map { (name, bytes) ->
                mapOf("name" to name, "size" to bytes.size, "browser_download_url" to "$base/download/${release.tag}/$name")
            }
        )
    }

    /** GET /{owner}/{repo}/releases/download/{tag}/{file}: the asset's bytes. */
    private fun download(exchange: HttpExchange, path: String) {
        val parts = path.removePrefix("/").split('/')
        val asset = repos["${parts.getOrNull(0)}/${parts.getOrNull(1)}".lowercase()]
            ?.releases?.firstOrNull { it.tag == parts.getOrNull(4) }
            ?.assets?.get(parts.getOrNull(5))
            ?.takeIf { parts.getOrNull(2) == "releases" && parts.getOrNull(3) == "download" }
            ?: return notFound(exchange)
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, asset.size.toLong())
        exchange.responseBody.write(asset)
    }

    private fun notFound(exchange: HttpExchange) = json(exchange, 404, mapOf("message" to "Not Found"))

    private fun json(exchange: HttpExchange, status: Int, body: Any) =
        send(exchange, status, gson.toJson(body), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** The https handler that sends the stand-in's hosts to it while one runs. */
    private class Router(private val defaultHttps: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = target(url).openConnection()

        override fun openConnection(url: URL, proxy: Proxy): URLConnection = target(url).openConnection(proxy)

        private fun target(url: URL): URL {
            val port = System.getProperty(PORT_PROPERTY)
            val pageHosts = System.getProperty(HOSTS_PROPERTY).orEmpty().split(',')
            return if (port != null && (url.host in HOSTS || url.host in pageHosts)) {
                URL("http", "127.0.0.1", port.toInt(), "/${url.host}${url.file}")
            } else {
                // A URL made with a context of the same protocol keeps the context's (default) handler.
                URL(defaultHttps, url.toExternalForm())
            }
        }
    }

    private companion object {
        const val PORT_PROPERTY = "stubs.http.port"
        const val HOSTS_PROPERTY = "stubs.http.hosts"
        val HOSTS = setOf("api.github.com", "github.com", "releases.example", "api.unsplash.com")

        /** Points the routed hosts at [port]; the first call in the JVM installs the router. */
        fun route(port: Int) {
            System.setProperty(PORT_PROPERTY, port.toString())
            synchronized(URL::class.java) {
                // A system property, not a field: each Robolectric sandbox loads this class anew.
                if (System.getProperty("$PORT_PROPERTY.routed") != null) return
                val defaultHttps = URL("https://localhost/")
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Router(defaultHttps) else null }
                System.setProperty("$PORT_PROPERTY.routed", "true")
            }
        }
    }
}
