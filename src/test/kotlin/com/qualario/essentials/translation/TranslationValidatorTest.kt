/*
 * The validator's rules: placeholders of the English text must stay (a missing one warns), a
 * placeholder the English text lacks (or a plain one used more often than there) or a lone % in a
 * formatted string is a crash risk, and %% and %n are no placeholders.
 */
package com.qualario.essentials.translation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TranslationValidatorTest {

    @Test
    fun keptPlaceholdersPassInAnyOrder() {
        val result = TranslationValidator.validate("%1\$s of %2\$d", "%2\$d : %1\$s")
        assertTrue(result.isValid)
        assertEquals(listOf("%1\$s", "%2\$d"), result.availablePlaceholders)
        assertTrue(result.missingPlaceholders.isEmpty())
    }

    @Test
    fun aDroppedPlaceholderWarnsWithoutCrashRisk() {
        val result = TranslationValidator.validate("Hello %s, %d new", "Bonjour %s")
        assertFalse(result.isValid)
        assertFalse(result.hasCrashRisk)
        assertEquals(listOf("%d"), result.missingPlaceholders.toList())
        assertEquals(1, result.warnings.size)
    }

    @Test
    fun anUnknownPlaceholderIsACrashRisk() {
        assertTrue(TranslationValidator.validate("%1\$s left", "%1\$s %2\$s").hasCrashRisk)
        assertTrue(TranslationValidator.validate("Pocket mode", "Poche %d").hasCrashRisk)
        assertTrue(TranslationValidator.validate("%s left", "%s %s").hasCrashRisk)
    }

    @Test
    fun aLonePercentIsACrashRiskOnlyInAFormattedString() {
        assertTrue(TranslationValidator.validate("%d%% charged", "%d% chargé").hasCrashRisk)
        assertTrue(TranslationValidator.validate("%d%% charged", "%d%% chargé").isValid)
        assertTrue(TranslationValidator.validate("100% free", "100 % libre").isValid)
    }

    @Test
    fun percentSignsAndLineBreaksAreNoPlaceholdersAndBlankPasses() {
        assertEquals(listOf("%.1f"), TranslationValidator.validate("%.1f%%%n", "").availablePlaceholders)
        assertTrue(TranslationValidator.validate("%s", " ").isValid)
    }
}
