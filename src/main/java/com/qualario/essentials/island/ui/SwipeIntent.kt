/*
 * Names the two outcomes a swipe can carry: Hide and Dismiss.
 */
package com.qualario.essentials.island.ui

internal enum class SwipeIntent { Hide, Dismiss }
