/*
 * Emits a Cancel that wraps the original Press, ending the pressed state as an aborted gesture
 * rather than a release.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun spaceCancelEmit(spaceInteraction: MutableInteractionSource, press: PressInteraction.Press) {
    spaceInteraction.emit(PressInteraction.Cancel(press))
}
