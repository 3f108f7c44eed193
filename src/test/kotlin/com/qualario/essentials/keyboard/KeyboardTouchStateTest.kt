/*
 * The touch rules the keyboard rests on: a touch resolves to the key under it or the nearest one,
 * the key of the down stays the pressed key while the finger slides, and the release reports the
 * key it ended on.
 */
package com.qualario.essentials.keyboard

import com.qualario.essentials.ui.ime.touch.KeyAction
import com.qualario.essentials.ui.ime.touch.KeyboardLayout
import com.qualario.essentials.ui.ime.touch.KeyboardTouchState
import com.qualario.essentials.ui.ime.touch.PointerMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeyboardTouchStateTest {
    private val a = KeyboardLayout.Key("a", "a", KeyAction.CHAR, KeyboardLayout.Visual(0f, 0f, 10f, 10f))
    private val b = KeyboardLayout.Key("b", "b", KeyAction.CHAR, KeyboardLayout.Visual(20f, 0f, 30f, 10f))
    private val layout = KeyboardLayout(listOf(a, b))

    @Test
    fun downInAGapResolvesTheNearestKeyAndSlidingReportsTheLastKey() {
        val touch = KeyboardTouchState()
        assertEquals(b, touch.onDown(16f, 5f, layout))
        assertEquals(PointerMode.PRESSED, touch.mode)
        assertEquals(a, touch.onMove(5f, 12f, layout))
        assertEquals(b, touch.pressedKey)
        assertEquals(a, touch.onUp())
        assertEquals(PointerMode.IDLE, touch.mode)
        assertNull(touch.pressedKey)
    }

    @Test
    fun movesAndReleasesWithoutADownResolveNothing() {
        val touch = KeyboardTouchState()
        assertNull(touch.onMove(5f, 5f, layout))
        assertNull(touch.onUp())
        assertNull(KeyboardTouchState().onDown(5f, 5f, KeyboardLayout(emptyList())))
    }
}
