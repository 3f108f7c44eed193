/*
 * Removes a list element while keeping a separate current index valid.
 */
package com.qualario.essentials.island.plugins.notifications

/**
 * Removes the element at [index], returning the index the "current" pointer
 * should move to so it keeps pointing at the element it pointed at before.
 */
fun <T> MutableList<T>.removeKeepingCurrent(index: Int, currentIndex: Int): Int {
    if (index !in indices) return currentIndex
    removeAt(index)
    // Deleting before the current moves everything after it up one; deleting
    // the current itself lands the user on the slot that slid into place
    val shifted = if (index < currentIndex) currentIndex - 1 else currentIndex
    // With size 3 and current 2, removing index 0 gives 1. Removing index 2 gives 2, which is
    // clamped to 1. An emptied list gives 0.
    return shifted.coerceIn(0, (size - 1).coerceAtLeast(0))
}
