/*
 * Pulls a one-time code out of notification text, or returns null. `extract` first accepts the
 * "@domain #code" form outright, then requires a code keyword somewhere in the text. It tries the
 * candidate patterns in order, and each match claims its character range so later patterns cannot
 * reuse those characters. Survivors are filtered by `looksLikeCode`, and the one nearest a keyword
 * wins, with spaces and dashes stripped.
 */
package com.qualario.essentials.island.plugins.notifications

import kotlin.math.max
import kotlin.math.min

object OtpExtractor {
    /**
     * Largest character gap allowed between a candidate and its nearest keyword match, as measured
     * by `distance`.
     */
    private const val MAX_KEYWORD_DISTANCE = 120

    // A code cue; a candidate only counts when one of these is nearby.
    private val KEYWORD = Regex(
        "\\b(otp|code|codes|passcode|pin|2fa|mfa|verification|verify|one[- ]time|" +
            "c[oó]digo|clave|verificaci[oó]n|" +
            "contrase[nñ]a|senha|verifica[cç][aã]o|" +
            "best\u00e4tigungscode|sicherheitscode|" +
            "v\u00e9rification|codice|token|nip)\\b",
        RegexOption.IGNORE_CASE
    )

    /**
     * Order matters, because earlier patterns claim ranges first. In "G-483921" the branded
     * pattern takes 483921 before the bare numeric pattern can see it.
     */
    private val CANDIDATES = listOf(
        // Branded: G-483921, T-88172, FB-441009
        Regex("\\b[A-Z]{1,3}-(\\d{4,8})\\b"),
        // Split digit runs: 482-913, 482 913
        Regex("(?<![\\d-])(\\d{3,4}[ -]\\d{3,4})(?![\\d-])"),
        // Bare numeric, 4-8 digits
        Regex("\\b(\\d{4,8})\\b"),
        // Alphanumeric: must contain at least one digit AND one letter, so pure
        // words like "SECRET", "CODENAME" don't match
        Regex("\\b((?=[A-Z0-9]*\\d)(?=[A-Z0-9]*[A-Z])[A-Z0-9]{4,8})\\b")
    )

    // Domain-bound format: "12345 is your code. @example.com #12345"
    private val DOMAIN_BOUND =
        Regex("@[\\w.-]+\\.[a-z]{2,}\\s+#((?=[A-Za-z0-9]*\\d)[A-Za-z0-9]{4,10})\\b", RegexOption.IGNORE_CASE)

    /**
     * Anchored at the end of the 24-character window before a candidate, so "$4576", "#4576" or
     * "No. 4576" are rejected as amounts or references.
     */
    private val CURRENCY_BEFORE = Regex(
        "([$\u20ac\u00a3\u00a5\u20b9#]|\\b(usd|mxn|eur|gbp|cop|ars|clp|pen|brl|rs|inr|no|nr|num)\\.?)\\s*$",
        RegexOption.IGNORE_CASE
    )

    // A currency symbol or name right after the candidate means it's an amount:
    // "4576 USD", "500 pesos"
    private val CURRENCY_AFTER = Regex(
        "^\\s*([$\u20ac\u00a3\u00a5\u20b9]|(usd|mxn|eur|gbp|cop|ars|clp|pen|brl|rs|inr|pesos|dollars|d[oó]lares|reais)\\b)",
        RegexOption.IGNORE_CASE
    )

    // Keyword glued to this context means it's an order/ref/account/card
    // number, not a code — "Order …", "ending in 1234"
    private val NOT_A_CODE_BEFORE = Regex(
        "\\b(order|pedido|orden|ref|reference|referencia|account|cuenta|card|tarjeta|" +
            "ending( in)?|terminaci[oó]n|terminada en|tracking|gu[ií]a|invoice|factura|" +
            "ticket|flight|vuelo|seat|promo|promotional|coupon|cup[oó]n|discount|descuento|" +
            "referral|gift)\\b[^\\d]{0,12}$",
        RegexOption.IGNORE_CASE
    )

    // A code keyword directly before the candidate ("code: 2024", "pin es 1999")
    /** A country code or another digit group right before a candidate, or a group of 3+ after. */
    private val PHONE_GROUP_BEFORE = Regex("(\\+\\d*|\\d\\)?)[ -]?$")
    private val PHONE_GROUP_AFTER = Regex("^[ -]\\d{3}")

    private val KEYWORD_RIGHT_BEFORE = Regex(
        "(" + KEYWORD.pattern + ")\\s*(is|es|é|:)?\\s*$",
        RegexOption.IGNORE_CASE
    )

    fun extract(text: String): String? {
        if (text.isBlank()) return null

        // Returns before the keyword check, so this form needs no keyword.
        DOMAIN_BOUND.find(text)?.let { return it.groupValues[1] }

        val keywordSpans = KEYWORD.findAll(text).map { it.range }.toList()
        // With no keyword, no candidate can qualify; this also keeps `minOf` below from running on
        // an empty list.
        if (keywordSpans.isEmpty()) return null

        val consumed = mutableListOf<IntRange>()
        var best: Pair<String, Int>? = null

        for (pattern in CANDIDATES) {
            for (match in pattern.findAll(text)) {
                val value = match.groups[1] ?: continue
                // The range is claimed even if `looksLikeCode` then rejects it, so rejected digits
                // also stay blocked for later patterns.
                if (consumed.any { it.overlaps(value.range) }) continue
                consumed += value.range

                if (!looksLikeCode(text, value.range, value.value)) continue

                // For "code 4829", the keyword covers 0..3 and the value covers 5..8, so the
                // distance is 5 - 3 = 2.
                val distance = keywordSpans.minOf { it.distance(value.range) }
                if (distance > MAX_KEYWORD_DISTANCE) continue
                // A strict comparison means ties keep the first candidate found, from the earlier
                // pattern or the earlier position.
                if (best == null || distance < best!!.second) {
                    best = normalize(value.value) to distance
                }
            }
        }

        return best?.first
    }

    private fun looksLikeCode(text: String, range: IntRange, value: String): Boolean {
        // `before` holds up to 24 characters to the left. `after` holds at most 3 characters to
        // the right and is used only for punctuation checks.
        val before = text.substring(max(0, range.first - 24), range.first)
        val after = text.substring(range.last + 1, min(text.length, range.last + 4))

        if (CURRENCY_BEFORE.containsMatchIn(before)) return false
        // A wider window of up to 11 characters, so currency words like "dollars" still fit.
        val afterSpan = text.substring(
            range.last + 1,
            min(text.length, range.last + 12)
        )
        if (CURRENCY_AFTER.containsMatchIn(afterSpan)) return false
        if (NOT_A_CODE_BEFORE.containsMatchIn(before)) return false
        // One group of a phone number: "+1 555 123 4567", "(555) 123-4567".
        if (PHONE_GROUP_BEFORE.containsMatchIn(before) || PHONE_GROUP_AFTER.containsMatchIn(afterSpan)) return false

        // Part of a qualified identifier: ".829", ":2024", "/12"
        if (Regex("^[.,:/]\\d.*", RegexOption.DOT_MATCHES_ALL).matches(after)) return false
        // Percentage: "9%" — a reading, not a code
        if (after.startsWith("%")) return false
        // Time/number fraction to our left: "10:45", "4829.45"
        if (Regex(".*\\d[.,:/]$", RegexOption.DOT_MATCHES_ALL).matches(before)) return false

        // A bare year in prose is not a code: "return by 2024", "until 2025"
        val digits = value.filter { it.isDigit() }
        // Only exactly four all-digit characters are tested as a year. "until 2025" is dropped,
        // while "code: 2025" survives through `KEYWORD_RIGHT_BEFORE`.
        if (digits.length == value.length && digits.length == 4) {
            val year = digits.toInt()
            if (year in 1900..2099 && !KEYWORD_RIGHT_BEFORE.containsMatchIn(before)) {
                return false
            }
        }
        return true
    }

    /**
     * Inclusive on both ends, so ranges sharing one index overlap.
     */
    private fun IntRange.overlaps(other: IntRange) = first <= other.last && other.first <= last

    /**
     * Overlapping ranges give 0, and touching ranges such as 0..3 and 4..7 give 1.
     */
    private fun IntRange.distance(other: IntRange): Int =
        if (overlaps(other)) 0 else if (last < other.first) other.first - last else first - other.last

    /**
     * "482-913" becomes "482913". Branded codes already arrive without their prefix, because group
     * 1 holds only the digits.
     */
    private fun normalize(value: String) = value.filter { it != ' ' && it != '-' }
}
