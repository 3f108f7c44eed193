/*
 * Asks the jelly state to release its stretch, passing zero for both values.
 */
package com.qualario.essentials.island.ui

suspend fun releaseJellyStretch(jelly: CompactJellyState) {
    jelly.releaseStretch(0f, 0f)
}
