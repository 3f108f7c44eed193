/*
 * A counter that the search bar widget reads while it composes. Whoever changes what the widget
 * shows without changing its settings (new artwork, a mirrored widget's new views) raises it, so
 * the widget's composition runs again and reloads what it shows.
 */
package com.qualario.essentials.services.widgets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object SearchbarRenderState {
    var revision by mutableIntStateOf(0)
}
