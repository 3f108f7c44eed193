/*
 * The lock-screen clock settings: an about card and the clock style, "DEFAULT" (the large clock
 * when no notifications are shown) or "SMALL" (always the small clock). The style is the secure
 * setting lockscreen_use_double_line_clock (1 or 0), written directly (WRITE_SECURE_SETTINGS) and
 * read back from it; without the permission the screen says so and nothing changes.
 * LockScreenClockSettingsUI lives in this file, not LockScreenClockSettingsUI.kt, so that the Compose compiler's own
 * singletons do not clash with the `ComposableSingletons$LockScreenClockSettingsUIKt` whose slots it uses.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

private const val DOUBLE_LINE_CLOCK = "lockscreen_use_double_line_clock"

/** The clock style the device has now: "SMALL" when the double-line clock is off, else "DEFAULT". */
private fun readClockStyle(context: Context): String =
    if (Settings.Secure.getInt(context.contentResolver, DOUBLE_LINE_CLOCK, 1) == 0) "SMALL" else "DEFAULT"

/** Writes [style]; false when the app may not write secure settings. */
internal fun writeClockStyle(context: Context, style: String): Boolean = runCatching {
    Settings.Secure.putInt(context.contentResolver, DOUBLE_LINE_CLOCK, if (style == "SMALL") 0 else 1)
}.getOrDefault(false)

@Composable
fun LockScreenClockSettingsUI() {
    val context = LocalContext.current
    var style by remember { mutableStateOf(readClockStyle(context)) }
    RoundedCardContainer(content = `ComposableSingletons$LockScreenClockSettingsUIKt`.aboutItem)
    RoundedCardContainer {
        listOf(
            "DEFAULT" to R.string.lock_screen_clock_default,
            "SMALL" to R.string.lock_screen_clock_small
        ).forEach { (value, label) ->
            IconToggleItem(
                title = stringResource(label),
                iconRes = R.drawable.rounded_nest_clock_farsight_analog_24,
                isChecked = style == value,
                onCheckedChange = {
                    if (writeClockStyle(context, value)) {
                        style = readClockStyle(context)
                    } else {
                        Toast.makeText(context, R.string.lock_screen_clock_no_permission, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }
}
