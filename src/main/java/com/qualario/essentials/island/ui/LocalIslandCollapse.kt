/*
 * The island's pull-to-collapse progress (0 at rest, 1 fully pulled), for content that fades or
 * shrinks while the user drags the island closed. Read it by calling the provided function.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalIslandCollapse = staticCompositionLocalOf<() -> Float> { { 0f } }
