/*
 * Chooses the clock pattern island surfaces use and formats millisecond timestamps with it. Every
 * helper reads the settings afresh on each call. pattern() settles the 12/24-hour choice first,
 * derives the leading zero from it and then decides on am/pm. format() builds a new
 * SimpleDateFormat from that pattern in the default locale.
 */
package com.qualario.essentials.island

import android.content.Context
import android.text.format.DateFormat
import com.qualario.essentials.data.repository.SettingsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers for how island surfaces render clock times.
 *
 * The time format (12/24 hour), whether to keep the leading zero (e.g. "09:05"
 * vs "9:05") and whether to show am/pm are read from the
 * `island_time_format` / `island_time_leading_zero` / `island_time_period` settings.
 */
object IslandTimeFormat {

    /**
     * Whether to render in 24-hour format. An explicit "12h" / "24h" setting wins;
     * otherwise the island follows the device 12/24-hour setting.
     */
    fun is24Hour(context: Context, settings: SettingsRepository): Boolean =
        when (settings.getString("island_time_format", null)) {
            "12h" -> false
            "24h" -> true
            else -> DateFormat.is24HourFormat(context)
        }

    /**
     * Whether single-digit hours keep their leading zero. An explicit setting wins;
     * otherwise it is on in 24-hour format and off in 12-hour format.
     */
    fun leadingZero(context: Context, settings: SettingsRepository): Boolean =
        if (settings.contains("island_time_leading_zero")) {
            // Reached only when the key is stored, so the stored value decides and the false
            // default is not used.
            settings.getBoolean("island_time_leading_zero", false)
        } else {
            // With no stored choice, the zero follows the clock mode, so a 24-hour clock shows
            // "09:05" and a 12-hour clock shows "9:05".
            is24Hour(context, settings)
        }

    /**
     * Builds a [SimpleDateFormat] pattern (`HH:mm` / `HH:mm:ss` / `h:mm:ss` …).
     *
     * @param period whether to append am/pm in 12-hour mode; null follows the
     *   persisted setting (`am_pm` → period shown). Ignored in 24-hour format.
     */
    fun pattern(
        context: Context,
        settings: SettingsRepository,
        seconds: Boolean = false,
        period: Boolean? = null,
    ): String {
        // Resolved once here and reused for both the hour letters and the am/pm decision.
        val hour24 = is24Hour(context, settings)
        // For example, 24-hour with the zero gives "HH", so 9:05 shows as "09:05", and 12-hour
        // without it gives "h", so 21:05 shows as "9:05".
        val hours = when {
            hour24 && leadingZero(context, settings) -> "HH"
            hour24 -> "H"
            leadingZero(context, settings) -> "hh"
            else -> "h"
        }
        val base = if (seconds) "$hours:mm:ss" else "$hours:mm"
        // An explicit period argument overrides the setting, but the !hour24 check always drops
        // am/pm in 24-hour mode; in 12-hour mode with a null period and the setting "am_pm", the
        // result is "h:mm a".
        val showPeriod = !hour24 && (period
            ?: (settings.getString("island_time_period", null) == "am_pm"))
        return if (showPeriod) "$base a" else base
    }

    /** Formats [millis] as a clock time string (e.g. "09:05"). */
    fun format(
        context: Context,
        settings: SettingsRepository,
        millis: Long,
        seconds: Boolean = false,
        period: Boolean? = null,
    ): String =
        SimpleDateFormat(pattern(context, settings, seconds, period), Locale.getDefault())
            .format(Date(millis))
}
