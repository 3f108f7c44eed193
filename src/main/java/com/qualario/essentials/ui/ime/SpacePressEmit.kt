/*
 * Emits the given press into the space key's interaction source, so collectors observe a pressed
 * state.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun spacePressEmit(spaceInteraction: MutableInteractionSource, press: PressInteraction.Press) {
    spaceInteraction.emit(press)
}
