/*
 * Remembers which item of a screen has its context menu open, so that opening one menu closes any
 * other: every item compares its own id with activeId. The id is whatever the items use to name
 * themselves (a package name for app tiles, a title resource id for quick-settings tiles), hence
 * Any?. activeId is snapshot state, so setting it recomposes the items that read it.
 */
package com.qualario.essentials.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MenuStateManager {
    /** Id of the item whose menu is open, or null when no menu is open. */
    var activeId: Any? by mutableStateOf(null)
}
