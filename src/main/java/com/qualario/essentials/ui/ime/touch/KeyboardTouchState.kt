/*
 * Follows one finger over the keyboard: a down resolves the key under it (or the nearest one) and
 * records where it landed, moves re-resolve the key while the finger is down, and the up returns
 * the key the finger was last over and goes back to idle. pressedKey stays the key of the down, so
 * a caller can tell a release on the same key from a slide onto another.
 */
package com.qualario.essentials.ui.ime.touch

class KeyboardTouchState {
    var mode: PointerMode = PointerMode.IDLE
        private set
    /** The key the current press went down on, until the finger lifts. */
    var pressedKey: KeyboardLayout.Key? = null
        private set
    var downX: Float = 0f
        private set
    var downY: Float = 0f
        private set
    private var currentKey: KeyboardLayout.Key? = null

    fun onDown(x: Float, y: Float, layout: KeyboardLayout): KeyboardLayout.Key? {
        downX = x
        downY = y
        pressedKey = layout.keyAt(x, y)
        currentKey = pressedKey
        mode = if (pressedKey != null) PointerMode.PRESSED else PointerMode.IDLE
        return pressedKey
    }

    /** The key now under the finger; a move with no finger down resolves nothing. */
    fun onMove(x: Float, y: Float, layout: KeyboardLayout): KeyboardLayout.Key? {
        if (mode != PointerMode.PRESSED) return null
        currentKey = layout.keyAt(x, y)
        return currentKey
    }

    /** The key the finger lifted over, or null when no press was tracked. */
    fun onUp(): KeyboardLayout.Key? {
        val key = if (mode == PointerMode.PRESSED) currentKey else null
        mode = PointerMode.IDLE
        pressedKey = null
        currentKey = null
        return key
    }
}
