/*
 * What the compact island does with gestures: whether a long press on it is bound, and whether
 * that long press opens the brief (which plays a rising tick in place of a rumble while held).
 */
package com.qualario.essentials.island.gestures

data class CompactGestures(
    val hasLongPress: Boolean,
    val longPressOpensBrief: Boolean = false
) {
    companion object {
        val None = CompactGestures(hasLongPress = false)
    }
}
