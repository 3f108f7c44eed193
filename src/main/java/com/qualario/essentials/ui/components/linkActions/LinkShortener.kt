/*
 * The link shortener of the link actions sheet (FloatingWithFragment). It takes a long URL (the
 * sheet's link to begin with) and an optional custom alias; Shorten posts both to the shortener
 * server set under its settings icon (SettingsRepository.linkShortenerServer,
 * https://shortener.example unless set) and shows the short link the server answers, with copy
 * (to the clipboard), share (a chooser of apps that take text) and QR (a QR image of the short
 * link). A failed call shows the server's message instead.
 *
 * The request: POST <server>/ with the JSON body {"url": ..., "alias": ...} (alias left out when
 * empty); a 2xx answer carries {"short_url": ...}, any other one {"error": ...}.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All of the sheet's state lives in remembered values here. The Shorten button drives busy,
 * shortLink, error and qr. The result row and the QR image appear only while shortLink is set.
 */
@Composable
fun FloatingWithFragment(link: String) {
    val context = LocalContext.current
    // One repository instance lasts for the whole composition, so the server field writes to the
    // same object that Shorten reads from.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    // This value is keyed on link, so a new link from the caller resets the field to that link.
    // The user's edits last only while link stays the same.
    var url by remember(link) { mutableStateOf(link) }
    var alias by remember { mutableStateOf("") }
    var showSettings by remember { mutableStateOf(false) }
    // The stored server is read once, on first composition. After that, this state only mirrors
    // what the user types.
    var server by remember { mutableStateOf(settings.linkShortenerServer) }
    var busy by remember { mutableStateOf(false) }
    var shortLink by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var qr by remember { mutableStateOf<Bitmap?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                placeholder = `ComposableSingletons$FloatingWithFragmentKt`.urlPlaceholder,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { showSettings = !showSettings }) {
                `ComposableSingletons$FloatingWithFragmentKt`.settingsIcon()
            }
        }
        if (showSettings) {
            // Each keystroke is saved to settings at once. Shorten reads
            // settings.linkShortenerServer rather than this state, so it always gets the latest
            // text without any save step.
            OutlinedTextField(
                value = server,
                onValueChange = {
                    server = it
                    settings.linkShortenerServer = it
                },
                label = { Text(stringResource(R.string.shorten_server)) },
                placeholder = `ComposableSingletons$FloatingWithFragmentKt`.serverPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The alias is trimmed on every change, so leading and trailing spaces never reach the
            // request. A blank alias becomes empty and is sent as null.
            OutlinedTextField(
                value = alias,
                onValueChange = { alias = it.trim() },
                placeholder = `ComposableSingletons$FloatingWithFragmentKt`.aliasPlaceholder,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Shorten is enabled only with a non-blank URL and no request in flight, so a second
            // tap cannot start a parallel call. It also clears any shown QR, because that image
            // belonged to the previous short link.
            Button(
                enabled = url.isNotBlank() && !busy,
                onClick = {
                    busy = true
                    qr = null
                    scope.launch {
                        // shortenLink blocks, so it runs on Dispatchers.IO. runCatching turns its
                        // network errors and its thrown IOExceptions into a failed result, and the
                        // state updates below run back in the composition's scope.
                        val result = runCatching {
                            withContext(Dispatchers.IO) { shortenLink(settings.linkShortenerServer, url.trim(), alias) }
                        }
                        // Exactly one of shortLink and error is set after each call. On success
                        // getOrNull gives the link and exceptionOrNull gives null, which clears an
                        // old error. On failure it is the other way round.
                        shortLink = result.getOrNull()
                        // For example, a server answer of {"error":"alias taken"} is shown through
                        // R.string.shorten_failed with "alias taken" as its argument.
                        error = result.exceptionOrNull()?.let { context.getString(R.string.shorten_failed, it.message) }
                        // busy is reset only after both results are stored, which re-enables the
                        // button.
                        busy = false
                    }
                }
            ) { Text(stringResource(R.string.shorten_action)) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        shortLink?.let { short ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(short, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                // The short link is copied as plain text.
                IconButton(onClick = { copyLink(context, short) }) {
                    `ComposableSingletons$FloatingWithFragmentKt`.copyIcon()
                }
                // The chooser has no title and lists every app that accepts text/plain, with the
                // short link as EXTRA_TEXT.
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, short)
                    context.startActivity(Intent.createChooser(send, null))
                }) {
                    `ComposableSingletons$FloatingWithFragmentKt`.shareIcon()
                }
                // This button toggles the QR image. It encodes a new bitmap each time the image is
                // shown and drops it when hidden.
                IconButton(onClick = { qr = if (qr == null) qrImage(short) else null }) {
                    `ComposableSingletons$FloatingWithFragmentKt`.qrIcon()
                }
            }
            // The 512-pixel bitmap is scaled down to 200dp and centred under the result row.
            qr?.let {
                Image(
                    it.asImageBitmap(),
                    contentDescription = short,
                    modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally)
                )
            }
        }
    }
}

/** Asks [server] for a short link to [url], under [alias] when one is given; the server's message on failure. */
private fun shortenLink(server: String, url: String, alias: String): String {
    // This is a blocking network call; its only caller runs it on Dispatchers.IO.
    val gson = Gson()
    val connection = URL(server.trimEnd('/') + "/").openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        // doOutput must be set before outputStream can be used to send a body.
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val body = mapOf("url" to url, "alias" to alias.ifEmpty { null })
        // The body is written before responseCode is read, because reading the code is what
        // completes the exchange. toByteArray encodes as UTF-8, which matches the charset in the
        // header.
        connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        val ok = connection.responseCode in 200..299
        // A non-2xx answer's body comes from errorStream. errorStream may be null, which leaves
        // text null.
        val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
        // A missing, empty or non-JSON body gives null instead of throwing, so an HTML error page
        // still ends in the "HTTP <code>" message below.
        val answer = runCatching { gson.fromJson(text, Map::class.java) }.getOrNull()
        // For example, 409 with {"error":"alias taken"} throws "alias taken", while 502 with an
        // HTML page throws "HTTP 502".
        if (!ok) throw IOException(answer?.get("error") as? String ?: "HTTP ${connection.responseCode}")
        // A 2xx answer without a string short_url also counts as a failure.
        return answer?.get("short_url") as? String ?: throw IOException("no short link in the answer")
    } finally {
        // The connection is released in finally, on success or on any exception.
        connection.disconnect()
    }
}

/**
 * The clip uses the link as both its label and its text. If the ClipboardManager service is null,
 * nothing is copied.
 */
private fun copyLink(context: Context, link: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText(link, link))
}

/** A black-on-white QR code of [text], 512 pixels square. */
private fun qrImage(text: String): Bitmap {
    // ZXing returns a BitMatrix of the requested 512 by 512 size, in which set modules are true.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
    // Pixels are laid out row by row. Index i maps to x = i % width and y = i / width, so with
    // width 512, i = 1025 is x = 1, y = 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    // The bitmap is built straight from the colour array, one row of width pixels after another.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
