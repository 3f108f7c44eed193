/*
 * Emits a Release that wraps the original Press, letting interaction collectors pair them and end
 * the pressed state.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun spaceReleaseEmit(spaceInteraction: MutableInteractionSource, press: PressInteraction.Press) {
    spaceInteraction.emit(PressInteraction.Release(press))
}
