/*
 * Sorts navigation notification text into instruction, distance and ETA using regexes built from
 * one unit-to-meters table. parse uses isDistance to decide whether title or text holds the
 * distance, and meters converts such a string to meters with the same table. The object keeps only
 * fixed maps and regexes, so its calls need no order.
 */
package com.qualario.essentials.domain.model

/**
 * Heuristics for classifying the parts of navigation notifications.
 */
object NavigationParser {
    // Longest units first so "km" wins over "m"/"mi".
    // Latin + Cyrillic ("км"/"м") + CJK ("公里"/"千米", "公尺"/"米") suffixes.
    private val unitMeters = mapOf(
        "km" to 1000.0, "m" to 1.0, "mi" to 1609.344, "ft" to 0.3048, "yd" to 0.9144,
        "км" to 1000.0, "м" to 1.0,
        "公里" to 1000.0, "千米" to 1000.0,
        "公尺" to 1.0, "米" to 1.0
    )

    /**
     * Keys hold no regex metacharacters, so they are spliced into both patterns unescaped.
     */
    private val units = unitMeters.keys.sortedByDescending { it.length }.joinToString("|")
    // A lookahead (not \b) terminates the unit.
    private val distanceRegex = Regex("\\d[\\d.,]*\\s?($units)(?!\\p{L})", RegexOption.IGNORE_CASE)
    /**
     * Word boundaries mean "Exit navigation" matches but "exiting" does not.
     */
    private val exitRegex = Regex(
        "\\b(exit|stop|end|close|quit|salir|terminar|detener|finalizar|beenden|quitter|arrêter|sair|encerrar)\\b",
        RegexOption.IGNORE_CASE
    )
    /** `"200 m"` -> 200.0, `"260 km"` -> 260000.0, `"0.3 mi"` -> ~482.8, `"200公尺"` -> 200.0. */
    private val meterRegex = Regex("(\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:[.,]\\d+)?)\\s?($units)(?!\\p{L})", RegexOption.IGNORE_CASE)

    /** True when [s] looks like a distance value (e.g. "200 m", "1.9 km", "200公尺"). */
    fun isDistance(s: String?): Boolean {
        // The 24-character cap keeps a full sentence that merely mentions a distance from counting
        // as one.
        if (s == null || s.length > 24) return false
        return distanceRegex.containsMatchIn(s)
    }

    data class Parsed(val instruction: String?, val distance: String?, val eta: String?)

    /**
     * Split a navigation notification into its parts. A distance-shaped
     * sub-field is diverted to [Parsed.distance] unless a Progress `chip` was
     * already supplied (in which case it wins).
     */
    fun parse(title: String?, text: String?, subText: String?, chip: String?): Parsed {
        val titleDist = isDistance(title)
        /**
         * Text is only tested when the title is not a distance, so at most one flag is true.
         */
        val textDist = !titleDist && isDistance(text)
        /**
         * Example: title "200 m", text "Turn left" gives instruction "Turn left" and distance "200
         * m".
         */
        val instruction = when {
            titleDist -> text
            textDist -> title
            else -> title ?: text
        }?.takeIf { it.isNotBlank() }
        val distance = when {
            !chip.isNullOrBlank() -> chip
            titleDist -> title
            textDist -> text
            else -> null
        }
        /**
         * Text becomes the ETA only when it is not already the instruction or distance.
         */
        val eta = subText ?: if (!titleDist && !textDist && title != null) text else null
        return Parsed(instruction, distance, eta?.takeIf { it.isNotBlank() })
    }

    /**
     * Parse a distance string ([distance]) into meters, or null if it isn't
     * measurable. `"200m"` -> 200.0, `"0.5 mi"` -> ~804.7, `"200公尺"` -> 200.0.
     */
    fun meters(distance: String?): Double? {
        if (distance == null) return null
        val m = meterRegex.find(distance) ?: return null
        val raw = m.groupValues[1]
        // "1,250 m" becomes 1250.0, while "0,4 mi" becomes 0.4 * 1609.344 ≈ 643.7.
        val num = when {
            // "1,250" / "1,250.5" thousands separators -> drop the commas.
            Regex("\\d{1,3}(,\\d{3})+(\\.\\d+)?").matches(raw) -> raw.replace(",", "")
            // "0,4" / "0,4 mi" European decimal comma -> period.
            else -> raw.replace(',', '.')
        }.toDoubleOrNull() ?: return null
        // The unit is lowercased because the regex ignores case but the map keys are lowercase.
        return num * unitMeters.getValue(m.groupValues[2].lowercase())
    }

    /** Index of an `Exit` / `Stop Navigation` action, or -1 if absent. */
    fun exitActionIndex(titles: List<String?>): Int =
        titles.indexOfFirst { it != null && exitRegex.containsMatchIn(it) }
}
