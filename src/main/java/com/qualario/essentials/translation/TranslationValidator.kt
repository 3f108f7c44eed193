/*
 * Checks a translation against the English text it translates. The app fills the placeholders of
 * a string (%s, %1$s, %d, %.1f …) with values when it formats it, so the placeholders of the
 * English text must stay: a missing one is a warning (the value is lost but nothing breaks); a
 * placeholder the English text lacks, or a lone % in a string that is formatted, makes formatting
 * throw, which is a crash risk, and the translation sheet won't save such a text. "%%" (a percent
 * sign) and "%n" (a line break) take no value and are not placeholders. Warnings are plain English,
 * as the validator has no Context to read resources from.
 */
package com.qualario.essentials.translation

object TranslationValidator {

    // One format specifier of java.util.Formatter: %%, %n, or [index$][flags][width][.precision]
    // conversion. The space flag is left out, so that "100% free" holds no placeholder "% f".
    private val SPECIFIER = Regex("""%(?:%|n|(?:\d+\$)?[-#+0,(<]*\d*(?:\.\d+)?(?:[tT][a-zA-Z]|[bBhHsScCdoxXeEfgGaA]))""")

    /**
     * The outcome of [validate]: [isValid] when there is nothing to warn about; [hasCrashRisk] when
     * the text would make formatting throw; [availablePlaceholders] are those of the English text
     * in order, [missingPlaceholders] those of them the translation lacks.
     */
    data class Result(
        val isValid: Boolean,
        val hasCrashRisk: Boolean,
        val warnings: List<String>,
        val availablePlaceholders: List<String>,
        val missingPlaceholders: Collection<String>,
    )

    /**
     * Checks [target], a translation of [english]. A blank [target] (no translation yet) passes,
     * with every placeholder still missing.
     */
    fun validate(english: String, target: String): Result {
        val available = placeholders(english)
        if (target.isBlank()) return Result(true, false, emptyList(), available, available)
        val used = placeholders(target)
        val missing = available.filter { it !in used }
        val englishCounts = plainCounts(english)
        val unknown = (used.filter { it !in available } +
            plainCounts(target).filter { (p, n) -> n > (englishCounts[p] ?: 0) }.keys).distinct()
        // A % that starts no specifier only breaks a string that is formatted, one with placeholders.
        val lonePercent = available.isNotEmpty() && SPECIFIER.replace(target, "").contains('%')
        val warnings = missing.map { "Missing placeholder $it: the value it stands for won't show" } +
            unknown.map { "Unknown placeholder $it: the app has no value for it and may crash" } +
            listOfNotNull("A lone % may crash the app: write %% for a percent sign".takeIf { lonePercent })
        return Result(
            isValid = warnings.isEmpty(),
            hasCrashRisk = unknown.isNotEmpty() || lonePercent,
            warnings = warnings,
            availablePlaceholders = available,
            missingPlaceholders = missing,
        )
    }

    // The placeholders of [text], each once, in order of appearance.
    private fun placeholders(text: String): List<String> =
        SPECIFIER.findAll(text).map { it.value }.filter { it != "%%" && it != "%n" }.distinct().toList()

    // How often each placeholder of [text] that takes the next value (no index, no "<") appears.
    private fun plainCounts(text: String): Map<String, Int> =
        SPECIFIER.findAll(text).map { it.value }
            .filter { it != "%%" && it != "%n" && '$' !in it && '<' !in it }
            .groupingBy { it }.eachCount()
}
