/*
 * How a navigation notification is split into instruction, distance and arrival time.
 */
package com.qualario.essentials.domain

import com.qualario.essentials.domain.model.NavigationParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Drives NavigationParser's three entry points with literal strings: parse, which sorts four
 * notification strings into a Parsed instruction, distance and arrival; meters, which reads a
 * distance label into metres; and exitActionIndex, which finds the button that ends navigation.
 */
class NavigationParserTest {

    @Test
    fun theDistanceFieldIsFoundInTitleOrText() {
        assertEquals(
            NavigationParser.Parsed("Turn left", "200 m", "10:42 ETA"),
            NavigationParser.parse("200 m", "Turn left", "10:42 ETA", null),
        )
        assertEquals(
            NavigationParser.Parsed("Head north", "1.9 km", null),
            NavigationParser.parse("Head north", "1.9 km", null, null),
        )
        // A distance in the fourth argument wins over one found in the first.
        assertEquals("300 m", NavigationParser.parse("200 m", "Turn left", null, "300 m").distance)
        assertEquals(
            NavigationParser.Parsed("Continue", null, "5 min"),
            NavigationParser.parse("Continue", "5 min", null, null),
        )
    }

    @Test
    fun metersReadsUnitsAndSeparators() {
        assertEquals(1250.0, NavigationParser.meters("1,250 m")!!, 0.001)
        assertEquals(1250.5, NavigationParser.meters("1,250.5 m")!!, 0.001)
        // Here the comma is read as a decimal point, unlike in 1,250: 0.4 miles times 1609.344 m
        // gives 643.7376.
        assertEquals(643.7376, NavigationParser.meters("0,4 mi")!!, 0.001)
        assertEquals(200.0, NavigationParser.meters("200公尺")!!, 0.001)
        assertNull(NavigationParser.meters("soon"))
        assertEquals(1, NavigationParser.exitActionIndex(listOf("Mute", "Exit navigation")))
        assertEquals(-1, NavigationParser.exitActionIndex(listOf("Exiting soon")))
    }
}
