/*
 * Renders a settings-shortcut section for one category name. It draws a column of feature cards
 * inside a rounded container and returns early for any category outside a fixed set of five. Most
 * cards hand off to system settings screens through Intents, while a few do their work in place:
 * copying a generated password or device details to the clipboard, showing a battery, storage and
 * uptime dialog, or listing launchable games. Default sounds take two steps: launchRingtone
 * records the tone type in remembered state and opens the system ringtone picker, and the result
 * callback later writes the picked URI back for that same type.
 */
package com.qualario.essentials.ui.composables

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.utils.HoryvoCustomizations
import java.security.SecureRandom

/**
 * Opens a settings activity by explicit component inside the system settings package. The class
 * name is Settings, a literal dollar sign, then activity, so the default resolves to
 * Settings$DexModeActivity.
 */
private fun openSamsungDex(context: Context, activity: String = "DexModeActivity") {
    // NEW_TASK lets the start succeed even when the given context is not an activity.
    val intent = Intent()
        .setClassName("com.android.settings", "com.android.settings.Settings\$$activity")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        // Any failure to start the component, such as the activity not existing on this build, is
        // caught and shown as an explanatory dialog instead of crashing.
        AlertDialog.Builder(context)
            .setTitle("Samsung DeX")
            .setMessage("The DeX settings screen is not available to Horyvo on this device. Availability depends on your Samsung software version.")
            .setPositiveButton("OK", null)
            .show()
    }
}

/**
 * Lists installed apps that the system marks as games and that have a launcher entry, then offers
 * them in a picker dialog.
 */
@SuppressLint("UseKtx")
private fun openGameSpace(context: Context) {
    val pm = context.packageManager
    // The whole query is wrapped, so any failure becomes an empty list and leads to the no-games
    // dialog. Sorting by lowercased label makes the order case-insensitive, so "alto" comes before
    // "Bubble".
    val games = try {
        pm.getInstalledApplications(0)
            .filter {
                // An app must pass both checks: a game category is not enough if there is no
                // launch intent to start it.
                it.category == ApplicationInfo.CATEGORY_GAME &&
                    pm.getLaunchIntentForPackage(it.packageName) != null
            }
            .sortedBy { pm.getApplicationLabel(it).toString().lowercase() }
    } catch (_: Exception) {
        emptyList()
    }

    if (games.isEmpty()) {
        AlertDialog.Builder(context)
            .setTitle("Game space")
            .setMessage("No installed apps are identified as games by Android on this phone.")
            .setPositiveButton("OK", null)
            .show()
    } else {
        // Labels come from the same sorted list in the same order, so the tapped index selects the
        // matching entry in games.
        val names = games.map { pm.getApplicationLabel(it).toString() }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle("Game space")
            .setItems(names) { _, index ->
                try {
                    // The launch intent is looked up again at tap time. If it is now null nothing
                    // happens, and a failure to start shows a toast.
                    pm.getLaunchIntentForPackage(games[index].packageName)?.let(context::startActivity)
                } catch (_: Exception) {
                    Toast.makeText(context, "Could not open this game", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

/**
 * Wraps FeatureCard with the enabled flag fixed to true and a no-op toggle, so each card here acts
 * only as a tappable row. The toggle stays hidden unless showToggle is passed.
 */
@Composable
private fun HoryvoFeatureCard(@DrawableRes iconRes: Int, title: String, description: String? = null, showToggle: Boolean = false, onClick: () -> Unit) {
    FeatureCard(title = title, isEnabled = true, onToggle = {}, iconRes = iconRes, description = description, showToggle = showToggle, onClick = onClick)
}

@Composable
fun HoryvoToolsSection(category: String) {
    val context = LocalContext.current
    // The comparison ignores case, so any capitalisation of the manufacturer string enables the
    // vendor-only cards.
    val isSamsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    // Holds the tone type the picker was opened for, because the result callback receives only the
    // picked URI. It starts as the ringtone type.
    var pendingToneType by remember { mutableStateOf(RingtoneManager.TYPE_RINGTONE) }
    // These hooks sit above the category check, so they run on every composition whichever
    // category is shown.
    val ringtoneLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
        // Only an OK result with data is applied, so cancelling leaves the default untouched. A
        // null uri here means the silent entry was picked, because the picker offers silent, and
        // it is written as it stands.
        if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
            try {
                // Writes the system default for the type saved before launch. Errors from the
                // write surface as a toast.
                RingtoneManager.setActualDefaultRingtoneUri(context, pendingToneType, uri)
                Toast.makeText(context, "Default sound updated", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(context, "Could not change the sound on this phone", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Opens the picker for one tone type and title, and does nothing at all when
    // HoryvoCustomizations.canWrite returns false.
    val launchRingtone = { type: Int, title: String ->
        if (HoryvoCustomizations.canWrite(context)) {
            // Must be set before launching so the callback applies the result to this type.
            pendingToneType = type
            // The picker opens with the current default preselected, silent offered and the
            // generic default entry hidden.
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(context, type))
            try {
                ringtoneLauncher.launch(intent)
            } catch (_: Exception) {
                // If the launch fails, for example because nothing handles the picker action, a
                // toast is shown. The changed pendingToneType is simply overwritten on the next
                // launch.
                Toast.makeText(context, "No sound picker is available", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Any other category name draws nothing. These five names must match the when branches below
    // exactly.
    if (category !in setOf("Display", "Sound", "Power and battery", "Security", "Device tools")) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RoundedCardContainer {
            when (category) {
                "Display" -> {
                    // These three cards appear only when isSamsung is true. Each passes a
                    // different activity suffix to openSamsungDex.
                    if (isSamsung) {
                        HoryvoFeatureCard(R.drawable.rounded_help_24, "Samsung DeX", "Open Samsung DeX settings") { openSamsungDex(context) }
                        HoryvoFeatureCard(R.drawable.rounded_help_24, "DeX keyboard", "Open Samsung DeX keyboard settings") { openSamsungDex(context, "DexModeKeyboardSettingsActivity") }
                        HoryvoFeatureCard(R.drawable.rounded_help_24, "DeX mouse and trackpad", "Open Samsung DeX mouse settings") { openSamsungDex(context, "DexModeMouseSettingsActivity") }
                    }
                    // Brightness and timeout are handed to HoryvoCustomizations with the current
                    // context.
                    HoryvoFeatureCard(R.drawable.rounded_brightness_6_24, "Screen brightness", "Set a level or choose automatic brightness") { HoryvoCustomizations.brightness(context) }
                    HoryvoFeatureCard(R.drawable.rounded_timer_24, "Screen timeout", "Choose how long the screen stays on") { HoryvoCustomizations.timeout(context) }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Display settings") { context.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS)) }
                }
                "Sound" -> {
                    HoryvoFeatureCard(R.drawable.rounded_volume_up_24, "Volume mixer", "Adjust media, ringtone, notification and alarm levels") { HoryvoCustomizations.volume(context) }
                    // The three sound cards share launchRingtone and differ only in tone type and
                    // picker title.
                    HoryvoFeatureCard(R.drawable.rounded_ring_volume_24, "Ringtone", "Choose your default call sound") { launchRingtone(RingtoneManager.TYPE_RINGTONE, "Choose ringtone") }
                    HoryvoFeatureCard(R.drawable.rounded_music_note_24, "Notification sound", "Choose your default notification sound") { launchRingtone(RingtoneManager.TYPE_NOTIFICATION, "Choose notification sound") }
                    HoryvoFeatureCard(R.drawable.rounded_av_timer_24, "Alarm sound", "Choose your default alarm sound") { launchRingtone(RingtoneManager.TYPE_ALARM, "Choose alarm sound") }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Sound settings") { context.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS)) }
                }
                "Power and battery" -> HoryvoFeatureCard(R.drawable.rounded_help_24, "Battery saver") { context.startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)) }
                "Security" -> {
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Generate password", "Create and copy a random password") {
                        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%"
                        // SecureRandom supplies each index, and nextInt(61) is uniform over 0 to
                        // 60.
                        val rng = SecureRandom()
                        // Twenty independent picks give 61^20 combinations, about 118 bits.
                        val value = (1..20).map { chars[rng.nextInt(chars.length)] }.joinToString("")
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The password goes only to the clipboard and is never shown on screen.
                        clipboard.setPrimaryClip(ClipData.newPlainText("Generated password", value))
                        Toast.makeText(context, "Password copied", Toast.LENGTH_SHORT).show()
                    }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Horyvo permissions") {
                        // The package: URI points the app details screen at this app's own
                        // package.
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = "package:${context.packageName}".toUri() })
                    }
                }
                "Device tools" -> {
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Game space", "Find and open installed games") { openGameSpace(context) }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Accessibility settings", "Open Android accessibility controls") { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Caption settings", "Adjust Android caption preferences") { context.startActivity(Intent(Settings.ACTION_CAPTIONING_SETTINGS)) }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Copy device details", "Copy model and Android version") {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The copied text is the manufacturer, the model, a middle dot, then
                        // "Android" and the release string.
                        clipboard.setPrimaryClip(ClipData.newPlainText("Device details", "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"))
                        Toast.makeText(context, "Device details copied", Toast.LENGTH_SHORT).show()
                    }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Device snapshot", "Battery, free storage and uptime") {
                        val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                        // The capacity property is the remaining charge as a whole percentage.
                        val level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        // Usable bytes on the data partition are divided by 2^30 with integer
                        // division, so 12.9 × 2^30 bytes shows as 12.
                        val free = Environment.getDataDirectory().usableSpace / (1024L * 1024L * 1024L)
                        // Milliseconds since boot, including deep sleep, are divided by 3,600,000
                        // and truncated, so 5,400,000 ms reads as 1 hour.
                        val uptime = SystemClock.elapsedRealtime() / 3_600_000L
                        AlertDialog.Builder(context)
                            .setTitle("Device snapshot")
                            .setMessage("Battery: $level%\nFree storage: $free GB\nUptime: $uptime hours")
                            .setPositiveButton("Done", null)
                            .show()
                    }
                    // The remaining cards open standard system settings screens directly through
                    // startActivity.
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Wi-Fi settings") { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Bluetooth settings") { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                    HoryvoFeatureCard(R.drawable.rounded_help_24, "Storage settings") { context.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)) }
                }
            }
        }
    }
}
