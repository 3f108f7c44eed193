/*
 * The one-time-code rules that the island's code item rests on.
 */
package com.qualario.essentials.island

import com.qualario.essentials.island.plugins.notifications.OtpExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OtpExtractorTest {

    @Test
    fun findsCodesNearAKeyword() {
        // The letter prefix and its hyphen are not part of the result; only the six digits come
        // back, although the keyword comes after the code.
        assertEquals("483921", OtpExtractor.extract("G-483921 is your Google verification code"))
        // A code written in two groups with a hyphen comes back joined as one run of six digits.
        assertEquals("482913", OtpExtractor.extract("Your code is 482-913"))
        // Codes may mix capital letters and digits.
        assertEquals("A7K2Q9", OtpExtractor.extract("Use code A7K2Q9 to sign in"))
        assertEquals("12345", OtpExtractor.extract("12345 is it. @example.com #12345"))
    }

    @Test
    fun ignoresTextWithoutKeywordAmountsYearsAndOrderNumbers() {
        assertNull(OtpExtractor.extract("Meet me at 4829 Main Street"))
        // The word "code" alone does not make a number a code: a number after a currency sign
        // counts as an amount and gives null.
        assertNull(OtpExtractor.extract("Your code paid $4576 today"))
        // A four-digit year after a keyword gives null, yet the next-but-one case shows that the
        // same digits directly after "code:" are returned.
        assertNull(OtpExtractor.extract("Verify your account until 2025"))
        assertNull(OtpExtractor.extract("Order 558812 shipped, no code needed"))
        assertEquals("2025", OtpExtractor.extract("code: 2025"))
    }

    @Test
    fun phoneNumbersAreNotCodes() {
        // Digits that form a phone number are never returned, even with a keyword in the text.
        assertNull(OtpExtractor.extract("Questions about your code? Call +1 555 123 4567"))
        assertNull(OtpExtractor.extract("Your verification code help line: (555) 123-4567"))
        // A real code before the phone number is still found.
        assertEquals("483921", OtpExtractor.extract("Code 483921, call +1 555 123 4567 if it wasn't you"))
    }
}
