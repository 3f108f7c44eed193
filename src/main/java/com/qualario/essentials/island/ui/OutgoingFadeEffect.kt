/*
 * Fades a leaving content key out while its motion runs in parallel, then frees the outgoing slot.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OutgoingFadeEffect(
    val outgoingAlpha: Animatable<Float, AnimationVector1D>,
    val leaving: ContentKey,
    val outgoingMotion: Animatable<Float, AnimationVector1D>,
    val expanding: Boolean,
    val outgoing: MutableState<ContentKey?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch { animateOutgoingMotion(outgoingMotion, expanding) }
        outgoingAlpha.animateTo(0f, motionTween(140))
        // This check keeps a newer key, set by a later swap, from being cleared when this older
        // fade ends.
        if (outgoing.value == leaving) outgoing.value = null
    }
}
