/*
 * Runs a guided transfer of Horyvo settings from one phone to another over Google Nearby
 * Connections, with the Compose screen driven entirely by the observable stage, status and code
 * fields. The sending phone advertises and the receiving phone discovers and requests a
 * connection. The sender approves the peer and shows the authentication digits, and the receiver
 * must type them before accepting. Once connected, the sender streams a header, data chunks and an
 * end marker. The receiver checks size and hash, holds the cleaned bytes for review, imports them
 * on Apply and replies "OK" or "CANCEL". Any failure goes through fail, which moves to the error
 * stage and tears the connection down.
 */
package com.qualario.essentials.switcher

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.theme.EssentialsTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/** Transfers Horyvo settings between two nearby phones over Nearby Connections. */
class HoryvoSwitchActivity : ComponentActivity() {
    private val client by lazy { Nearby.getConnectionsClient(this) }
    private val serviceId = "xyz.projecthorizon.horyvo.switch.v1"
    /**
     * Holds "send" or "receive" once a connection attempt starts; "listen" is never stored here,
     * because that path returns before role is set.
     */
    private var role by mutableStateOf("")
    private var status by mutableStateOf("Move your Horyvo settings between two nearby phones.")
    private var stage by mutableStateOf("home") // home, searching, approve, show_code, enter_code, connecting, transferring, review, done, error
    private var peerName by mutableStateOf("")
    private var code by mutableStateOf("")
    private var enteredCode by mutableStateOf("")
    /**
     * Id of the single peer this session talks to; null means no peer yet, and every callback
     * compares incoming ids against it to ignore or reject other phones.
     */
    private var endpoint: String? = null
    /**
     * Nearby's authentication digits for the current connection, kept on both sides; the receiver
     * compares the typed code against this copy.
     */
    private var expectedCode = ""
    private var requestedRole = ""
    private var connected = false
    private var pendingJson: ByteArray? = null
    /**
     * Accumulates the bodies of 'D' chunks; a fresh stream replaces it on every 'H' header, so a
     * new header discards partial data.
     */
    private var receiveBuffer = ByteArrayOutputStream()
    /**
     * -1 means no valid header has been seen yet, and the 'D' branch refuses data until a header
     * sets a positive size.
     */
    private var expectedSize = -1
    private var expectedHash = ""
    /**
     * Set while the background service handles requests, so onDestroy leaves the connections
     * client alone.
     */
    private var listeningInBackground = false
    /**
     * Upper bound, in bytes, that a received header may declare; larger sizes fail the require and
     * abort the transfer.
     */
    private val maxTransfer = 2_097_152

    /**
     * The callback gets no role argument, so requestedRole is stored in begin beforehand; Nearby
     * starts only if every requested permission was granted, except notifications, which only
     * background listening needs.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants -> if (grants.filterKeys { it != Manifest.permission.POST_NOTIFICATIONS || requestedRole == "listen" }.values.all { it }) startNearby(requestedRole)
        else { stage = "home"; status = "Nearby permissions are needed to find and connect the two phones." } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { EssentialsTheme { Screen() } }
        // A launch with the RECEIVE_NEARBY action skips the home buttons and starts in the receive
        // role straight away.
        if (intent?.action == "RECEIVE_NEARBY") begin("receive")
    }

    /**
     * Builds the permission list for the running API level; on API 31 both fine location and the
     * three Bluetooth permissions are requested, and API 33 adds nearby Wi‑Fi and notifications.
     */
    private fun requiredPermissions() = buildList {
        if (Build.VERSION.SDK_INT <= 31) add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
        }
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        // Requested by its string name on API 37 and above.
        if (Build.VERSION.SDK_INT >= 37) add("android.permission.ACCESS_LOCAL_NETWORK")
    }.toTypedArray()

    /**
     * Only permissions not yet granted are requested; if none are missing, Nearby starts
     * immediately without showing a dialog.
     */
    private fun begin(chosenRole: String) {
        requestedRole = chosenRole
        val missing = requiredPermissions().filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) permissions.launch(missing.toTypedArray()) else startNearby(chosenRole)
    }

    /**
     * Listen hands discovery to a foreground service and returns to home. Send and receive first
     * stop any such service, then clear leftover connection state before advertising or
     * discovering.
     */
    private fun startNearby(chosenRole: String) {
        if (chosenRole == "listen") {
            resetConnection()
            listeningInBackground = true
            startForegroundService(Intent(this, SwitchDiscoveryService::class.java))
            stage = "home"
            status = "Listening in the background. Tap Stop in the notification to turn it off."
            return
        }
        listeningInBackground = false
        stopService(Intent(this, SwitchDiscoveryService::class.java))
        resetConnection(); role = chosenRole; stage = "searching"
        status = if (role == "send") "Waiting for the other phone to choose Receive." else
            "Looking for a nearby Horyvo phone…"
        // The local endpoint name is the device model cut to 32 characters; peer names shown on
        // screen are cut to 50.
        val name = Build.MODEL.take(32)
        // The sender only advertises and the receiver only discovers, both with the same serviceId
        // and point-to-point strategy, so two phones picking the same role never find each other.
        if (role == "send") {
            client.startAdvertising(name, serviceId, connectionLifecycle,
                AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
                .addOnFailureListener { fail("Couldn't start nearby sharing. Turn on Bluetooth and Wi-Fi, then try again.") }
        } else {
            client.startDiscovery(serviceId, discovery,
                DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
                .addOnFailureListener { fail("Couldn't find nearby devices. Turn on Bluetooth and Wi-Fi, then try again.") }
        }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        // Only the first endpoint found while receiving is used; endpoint is set before the
        // request, so later discoveries are ignored. Lost endpoints are not tracked.
        override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
            if (role == "receive" && endpoint == null) {
                endpoint = id; peerName = info.endpointName.take(50)
                status = "Connecting to $peerName…"
                client.requestConnection(Build.MODEL.take(32), id, connectionLifecycle)
                    .addOnFailureListener { fail("Could not connect. Try again on both phones.") }
            }
        }
        override fun onEndpointLost(id: String) = Unit
    }

    private val connectionLifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
            // A second phone trying to connect while a peer is already chosen is rejected, which
            // keeps the session to one peer.
            if (endpoint != null && endpoint != id) { client.rejectConnection(id); return }
            endpoint = id; peerName = info.endpointName.take(50)
            // Nearby reports the same digits on both phones, so the sender shows them and the
            // receiver must type them. For example, digits "4821" appear in the sender's approve
            // and show_code screens and become the receiver's expected input.
            expectedCode = info.authenticationDigits
            code = if (role == "send") expectedCode else ""
            stage = if (role == "send") "approve" else "enter_code"
            status = if (role == "send") "Allow $peerName to receive your settings?" else
                "Wait for $peerName to approve this phone, then enter its code."
        }
        // Fires after both sides have accepted; any non-OK status, including a rejection by either
        // phone, ends in the error stage.
        override fun onConnectionResult(id: String, result: ConnectionResolution) {
            if (id != endpoint) return
            if (result.status.statusCode != ConnectionsStatusCodes.STATUS_OK) { fail("Connection was declined or lost. Try again."); return }
            connected = true; stage = "transferring"
            status = "Connected securely. Preparing your settings…"
            // Searching stops once the single peer is connected, and only the sender starts
            // pushing data.
            client.stopAdvertising(); client.stopDiscovery()
            if (role == "send") sendSettings(id)
        }
        override fun onDisconnected(id: String) {
            connected = false
            // A disconnect after review or done is expected, because the received bytes are
            // already held in pendingJson or applied; after an error (such as the other phone's
            // cancel) it must not replace the message that says why.
            if (stage != "done" && stage != "review" && stage != "error") fail("The connection ended before the transfer completed.")
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(id: String, payload: Payload) {
            // Ignores payloads from any other endpoint, non-byte payloads, payloads before the
            // connection result and empty arrays.
            if (!connected || id != endpoint || payload.type != Payload.Type.BYTES) return
            val b = payload.asBytes() ?: return
            if (b.isEmpty()) return
            // The sender only expects the receiver's short text replies; any other text is
            // dropped.
            if (role == "send") {
                val text = b.toString(Charsets.UTF_8)
                if (text == "OK") { stage = "done"; status = "Your settings were applied on the other phone." }
                else if (text == "CANCEL") fail("The other phone cancelled the transfer.")
                return
            }
            try {
                // The first byte selects the message kind: 'H' header, 'D' data chunk, 'E' end.
                // Other leading bytes fall through the when and are ignored.
                when (b[0].toInt().toChar()) {
                    'H' -> {
                        // A header such as "H|25000|<64 hex chars>" splits into exactly three
                        // parts, giving a size in 1..maxTransfer and a lowercase hex hash.
                        val p = b.toString(Charsets.UTF_8).split('|')
                        require(p.size == 3)
                        expectedSize = p[1].toInt(); require(expectedSize in 1..maxTransfer)
                        expectedHash = p[2]; require(expectedHash.matches(Regex("[0-9a-f]{64}")))
                        receiveBuffer = ByteArrayOutputStream(); status = "Receiving your settings…"
                    }
                    'D' -> {
                        // The chunk body is the payload minus its tag byte. With expectedSize
                        // 25000 and 24000 bytes buffered, a 1001-byte chunk passes because 24000 +
                        // 1000 ≤ 25000, while any further chunk would fail.
                        require(expectedSize > 0 && receiveBuffer.size() + b.size - 1 <= expectedSize)
                        receiveBuffer.write(b, 1, b.size - 1)
                    }
                    'E' -> {
                        val data = receiveBuffer.toByteArray()
                        // The assembled bytes must match both the declared length and
                        // SwitchSettings.sha exactly, or nothing is kept.
                        require(data.size == expectedSize && SwitchSettings.sha(data) == expectedHash)
                        // Nothing is imported here; the cleaned bytes wait for the user to press
                        // Apply in the review stage.
                        pendingJson = SwitchSettings.clean(data.toString(Charsets.UTF_8))
                        stage = "review"; status = "Settings received. Apply them to this phone? Existing matching Horyvo settings will be replaced."
                    }
                }
            } catch (_: Exception) { fail("The transfer was incomplete or invalid. No settings were applied.") }
        }
        override fun onPayloadTransferUpdate(id: String, u: PayloadTransferUpdate) {
            // Any failed payload in either direction aborts the whole session.
            if (u.status == PayloadTransferUpdate.Status.FAILURE) fail("The transfer failed. Try again on both phones.")
        }
    }

    /**
     * This is the sender's approval. It displays the digits for the receiver to type and accepts
     * on this side, after which onConnectionResult waits for the receiver's acceptance.
     */
    private fun acceptSender() {
        val id = endpoint ?: return
        stage = "show_code"; status = "Enter this code on $peerName."
        client.acceptConnection(id, payloadCallback)
            .addOnFailureListener { fail("Couldn't accept the connection.") }
    }

    private fun acceptReceiver() {
        // Non-digits are stripped before comparing, and MessageDigest.isEqual compares the byte
        // arrays without stopping early at the first mismatch. An empty entry is rejected
        // outright, so a blank expected code never matches.
        val typed = enteredCode.filter(Char::isDigit).toByteArray(Charsets.UTF_8)
        val expected = expectedCode.toByteArray(Charsets.UTF_8)
        if (typed.isEmpty() || !MessageDigest.isEqual(typed, expected)) {
            status = "That code doesn't match. Check the sending phone and try again."; return
        }
        // On a mismatch the stage stays enter_code, so the user can retype; only a match accepts
        // the connection.
        val id = endpoint ?: return
        stage = "connecting"; status = "Code matched. Waiting for the sending phone to approve…"
        client.acceptConnection(id, payloadCallback)
            .addOnFailureListener { fail("Couldn't accept the connection.") }
    }

    /**
     * Each call sends one BYTES payload. Any send failure, including for a single chunk, aborts
     * the session through fail.
     */
    private fun sendBytes(id: String, data: ByteArray) = client.sendPayload(id, Payload.fromBytes(data))
        .addOnFailureListener { fail("Sending failed. Keep both phones open and try again.") }

    /**
     * Sends the header, then 12,000-byte chunks, then the end marker. For 25,000 bytes, the
     * offsets 0, 12000 and 24000 give payloads of 12001, 12001 and 1001 bytes, each with a 'D' tag
     * byte in front.
     */
    private fun sendSettings(id: String) {
        try {
            val data = SwitchSettings.clean(SettingsRepository(this).getAllConfigsAsJsonString())
            // The size and hash describe the cleaned bytes, which are exactly what the chunks
            // carry, so the receiver's checks line up.
            sendBytes(id, "H|${data.size}|${SwitchSettings.sha(data)}".toByteArray(Charsets.UTF_8))
            for (offset in data.indices step 12_000) {
                val chunk = byteArrayOf('D'.code.toByte()) + data.copyOfRange(offset, minOf(offset + 12_000, data.size))
                sendBytes(id, chunk)
            }
            sendBytes(id, byteArrayOf('E'.code.toByte()))
            status = "Sent. Waiting for the other phone to approve the settings…"
        } catch (_: Exception) { fail("Couldn't prepare your settings for transfer.") }
    }

    /**
     * Does nothing unless a verified payload is waiting. A successful import sends "OK" only while
     * still connected, and pendingJson is cleared afterwards, so Apply cannot import the same
     * payload twice.
     */
    private fun applySettings() {
        val data = pendingJson ?: return
        val repo = SettingsRepository(this)
        val ok = repo.importConfigs(ByteArrayInputStream(data), true)
        if (ok) {
            if (connected) endpoint?.let { sendBytes(it, "OK".toByteArray(Charsets.UTF_8)) }
            stage = "done"; status = "Settings applied. Reopen Horyvo to refresh the app. Some features may need permissions on this phone."
            pendingJson = null
        } else fail("Couldn't apply the settings. Please try again.")
    }

    /**
     * Callbacks may arrive off the main thread, so the state change and teardown are posted to the
     * UI thread. The stage is always set to error before state is cleared.
     */
    private fun fail(message: String) {
        runOnUiThread { stage = "error"; status = message; resetConnection() }
    }

    /**
     * Clears all per-session fields and stops advertising, discovery and every endpoint. It leaves
     * stage and status untouched, so callers set those themselves.
     */
    private fun resetConnection() {
        connected = false; endpoint = null; expectedCode = ""; code = ""; enteredCode = ""; pendingJson = null; expectedSize = -1
        client.stopAdvertising(); client.stopDiscovery(); client.stopAllEndpoints()
    }

    /**
     * When background listening was chosen, the Nearby client is deliberately left running on
     * destroy.
     */
    override fun onDestroy() {
        if (!listeningInBackground) resetConnection()
        super.onDestroy()
    }

    @Composable
    private fun Screen() {
        // pulse scales the outer circle between 0.9 and 1.12 while searching or transferring, and
        // move slides the glyph between -45 and 45 dp.
        val pulse by rememberInfiniteTransition("switch").animateFloat(0.9f, 1.12f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), "pulse")
        val move by rememberInfiniteTransition("transfer").animateFloat(-45f, 45f, infiniteRepeatable(tween(1100), RepeatMode.Restart), "movement")
        Scaffold { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(24.dp), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Horyvo Switch", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                // The pulse applies only in the searching and transferring stages; in every other
                // stage the circle stays at its normal size.
                Box(Modifier.size(150.dp).scale(if (stage == "transferring" || stage == "searching") pulse else 1f).background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = .65f), CircleShape), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(100.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
                        // Sign flips by role, so the glyph travels one way on the sender and the
                        // opposite way on the receiver.
                        val x = if (stage == "transferring") move * (if (role == "send") 1 else -1) else 0f
                        Text(if (stage == "transferring") "✦" else "⇄", style = MaterialTheme.typography.displayMedium, color = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.offset(x.dp))
                    }
                }
                Text(status, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                // The stage string alone picks the controls, and unknown or in-progress stages
                // such as searching, connecting and transferring fall to the Cancel-only branch.
                when (stage) {
                    "home", "error" -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        Button({ begin("send") }, Modifier.fillMaxWidth()) { Text("I'm sending my settings") }
                        FilledTonalButton({ begin("receive") }, Modifier.fillMaxWidth()) { Text("I'm receiving settings") }
                        OutlinedButton({ begin("listen") }, Modifier.fillMaxWidth()) { Text("Listen for requests") }
                        Text("Both phones need Horyvo and nearby permissions. Known access tokens and Android permissions aren't transferred.", style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    }
                    "show_code" -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(code, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold)
                        Text("Waiting for the other phone to enter this code.", style = MaterialTheme.typography.bodySmall)
                    }
                    "enter_code" -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Code from sending phone", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(12.dp))
                        val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                        // The field text is transparent and only the boxes show digits. Input
                        // keeps digits only, capped at the code length clamped to 1..8, so a
                        // 4-digit code gives four boxes and at most four digits.
                        BasicTextField(
                            value = enteredCode,
                            onValueChange = { enteredCode = it.filter(Char::isDigit).take(expectedCode.length.coerceIn(1, 8)) },
                            keyboardOptions = keyboardOptions,
                            singleLine = true,
                            textStyle = TextStyle(color = Color.Transparent),
                            decorationBox = { inner ->
                                Box { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    repeat(expectedCode.length.coerceIn(1, 8)) { i -> Box(Modifier.size(48.dp, 58.dp).border(1.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.medium).background(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.shapes.medium), contentAlignment = Alignment.Center) { Text(enteredCode.getOrNull(i)?.toString() ?: "", style = MaterialTheme.typography.headlineSmall) } }
                                }; inner() }
                            },
                        )
                        Button({ acceptReceiver() }) { Text("Confirm code") }
                    }
                    "approve" -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Button({ acceptSender() }) { Text("Allow $peerName") }
                        // Cancelling at approval only resets locally; stopping all endpoints in
                        // resetConnection drops the pending connection.
                        TextButton({ resetConnection(); stage = "home"; status = "Transfer cancelled." }) { Text("Cancel") }
                    }
                    "review" -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Button({ applySettings() }) { Text("Apply settings") }
                        // CANCEL is sent before fail, because fail clears endpoint and would leave
                        // no id to send to.
                        TextButton({ endpoint?.let { sendBytes(it, "CANCEL".toByteArray(Charsets.UTF_8)) }; fail("Transfer cancelled. No settings were applied.") }) { Text("Cancel") }
                    }
                    "done" -> Button({ finish() }) { Text("Done") }
                    else -> TextButton({ resetConnection(); stage = "home"; status = "Transfer cancelled." }) { Text("Cancel") }
                }
            }
        }
    }
}
