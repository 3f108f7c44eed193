/*
 * The keys of the keyboard as laid out on screen, in the keyboard's pixel coordinates. Each key has
 * an id, its label, its action and the rectangle it is drawn in (its visual). A touch between keys
 * still belongs to the nearest key, which KeyboardTouchState resolves.
 */
package com.qualario.essentials.ui.ime.touch

class KeyboardLayout(val keys: List<Key>) {

    /** One key: [visual] is where it is drawn. */
    class Key(val id: String, val label: String, val action: KeyAction, val visual: Visual)

    /** A key's drawn rectangle; its right and bottom edges belong to the next key. */
    class Visual(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom

        internal fun distanceSquared(x: Float, y: Float): Float {
            val dx = maxOf(left - x, 0f, x - right)
            val dy = maxOf(top - y, 0f, y - bottom)
            return dx * dx + dy * dy
        }
    }

    /** The key under ([x], [y]), else the key whose visual lies nearest; null with no keys. */
    fun keyAt(x: Float, y: Float): Key? =
        keys.firstOrNull { it.visual.contains(x, y) } ?: keys.minByOrNull { it.visual.distanceSquared(x, y) }
}
