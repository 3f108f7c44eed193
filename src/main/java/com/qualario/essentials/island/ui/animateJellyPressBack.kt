/*
 * Springs the jelly press back to zero with the shared jelly spring.
 */
package com.qualario.essentials.island.ui

suspend fun animateJellyPressBack(jelly: CompactJellyState) {
    jelly.press.animateTo(0f, CompactJellyState.jellySpring)
}
