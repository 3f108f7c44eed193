/*
 * Derives a down flag from successive texts by comparing the numbers formed from their digits.
 */
package com.qualario.essentials.island.ui.components

// Tracks whether the numeric value in a text last went down. The direction is
// kept until a later text change alters the number; texts without a parsable
// number leave it unchanged.
internal class DirectionTracker {
    private var down = false
    private var last: String? = null

    fun update(text: String): Boolean {
        val l = last
        if (l != null && l != text) {
            // All digits are joined, so "1:05" parses as 105; going from "12" to "9" sets down to
            // true.
            val old = l.filter(Char::isDigit).toLongOrNull()
            val new = text.filter(Char::isDigit).toLongOrNull()
            if (old != null && new != null && old != new) down = new < old
        }
        last = text
        return down
    }
}
