/*
 * Hands the screen's MenuStateManager down to its items without threading it through every call.
 * A screen provides one instance (CompositionLocalProvider(LocalMenuStateManager provides …));
 * reading it where none was provided is a programming error and throws.
 */
package com.qualario.essentials.ui.state

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalMenuStateManager: ProvidableCompositionLocal<MenuStateManager> = staticCompositionLocalOf {
    error("No MenuStateManager provided; wrap the screen in CompositionLocalProvider(LocalMenuStateManager provides …)")
}
