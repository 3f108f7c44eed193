/*
 * Runs the island's content transition each time it is invoked with a stage and content key,
 * driving shared Animatables and state flags. Each run reveals the island, settles jelly, dismiss
 * and collapse transforms, and then takes one of two paths. During a drag handoff it only records
 * the stage and key. Otherwise it picks a direction from stage ranks, fades the old key out
 * through OutgoingFadeEffect, and slides and fades the new content in.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class IslandRootContentEffect(
    val inspection: Boolean,
    val stage: IslandStage,
    val dismissOffset: Animatable<Float, AnimationVector1D>,
    val scope: CoroutineScope,
    val collapse: Animatable<Float, AnimationVector1D>,
    val key: ContentKey,
    val outgoingAlpha: Animatable<Float, AnimationVector1D>,
    val outgoingMotion: Animatable<Float, AnimationVector1D>,
    val contentMotion: Animatable<Float, AnimationVector1D>,
    val contentAlpha: Animatable<Float, AnimationVector1D>,
    val visible: MutableState<Boolean>,
    val jelly: CompactJellyState,
    val dismissCommitted: MutableState<Boolean>,
    val dragCommitted: MutableState<Boolean>,
    val previousStage: MutableState<IslandStage>,
    val lastKey: MutableState<ContentKey>,
    val outgoing: MutableState<ContentKey?>
) {
    suspend operator fun invoke(effectScope: CoroutineScope) {
        // In inspection mode it returns before touching any state or animation.
        if (inspection) return

        // visible is only ever raised here, never cleared.
        if (stage != IslandStage.Hidden) visible.value = true

        if (stage != IslandStage.Compact) {
            effectScope.launch { animateJellyPressBack(jelly) }
            effectScope.launch { releaseJellyStretch(jelly) }
        }

        // A committed dismiss jumps the offset to zero; any other nonzero offset settles on the
        // class's scope instead of effectScope, so that animation is not tied to effectScope's
        // lifetime.
        if (dismissCommitted.value) {
            dismissOffset.snapTo(0f)
        } else if (dismissOffset.value != 0f) {
            scope.launch { animateDismissOffsetBack(dismissOffset) }
        }

        // A drag that has landed on Expanded or Line hands control back to normal stage animation.
        if (dragCommitted.value && (stage == IslandStage.Expanded || stage == IslandStage.Line)) {
            dragCommitted.value = false
        }

        // Settle any leftover collapse transform while no drag handoff is active.
        if (!dragCommitted.value && collapse.value != 0f) {
            effectScope.launch { animateCollapseBack(collapse) }
        }

        // During a drag handoff the drag owns geometry and content feedback, so content
        // motion is not snapped here.
        if (dragCommitted.value) {
            previousStage.value = stage
            lastKey.value = key
            outgoing.value = null
            effectScope.launch { animateContentAlphaIn(contentAlpha) }
            effectScope.launch { animateContentMotionBack(contentMotion) }
            // Gives the drag time to finish; the collapse reset runs only if no other run cleared
            // dragCommitted during the wait.
            delay(IslandMotion.COLLAPSE_MS + 400L)
            if (dragCommitted.value) {
                dragCommitted.value = false
                collapse.animateTo(0f, IslandMotion.settle())
            }
        } else {
            // Equal ranks count as expanding, so re-running on the same stage slides in from -1.
            val expanding = stage.rank >= previousStage.value.rank
            previousStage.value = stage

            val prev = lastKey.value
            val wasDismissed = dismissCommitted.value
            // The dismiss flag is consumed by this run, so only the first run after a dismiss
            // skips the outgoing fade.
            dismissCommitted.value = false
            // A dismissed key is not faded out; it has already been thrown away.
            val swappingContent = prev != key && prev.stage != IslandStage.Hidden && !wasDismissed

            if (swappingContent) {
                // The leaving content is reset to full opacity and rest position before it is
                // published in outgoing.
                outgoingAlpha.snapTo(1f)
                outgoingMotion.snapTo(0f)
            }
            // Content starts one unit off on the side matching the direction and is animated back
            // to 0 by ContentMotionEffect.
            contentMotion.snapTo(if (expanding) -1f else 1f)
            contentAlpha.snapTo(0f)
            if (swappingContent) {
                outgoing.value = prev
                effectScope.launch {
                    OutgoingFadeEffect(
                        outgoingAlpha,
                        prev,
                        outgoingMotion,
                        expanding,
                        outgoing
                    ).invoke(this)
                }
            }
            lastKey.value = key
            effectScope.launch { ContentMotionEffect(contentMotion, expanding).invoke() }
            contentAlpha.animateTo(
                1f,
                motionTween(if (expanding) 180 else 160, if (expanding) 30 else 100)
            )
        }
    }
}
