/*
 * Keeps icons that drop out of a stack list on screen, animating out, until their exit transition
 * settles. rememberQueueEntries holds one transition state per icon key across recompositions and
 * returns leaving entries ahead of current ones. QueueExitWatcher waits for a leaving entry to
 * finish, then calls its onExited, which bumps a counter read by rememberQueueEntries. That forces
 * a recomposition in which the finished state is discarded.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshotFlow
import com.qualario.essentials.island.model.StackIcon
import kotlinx.coroutines.flow.first

private val QueueEnter: EnterTransition =
    scaleIn(animationSpec = IslandMotion.expressiveFastSpatial(), initialScale = 0.40f) +
        fadeIn(animationSpec = IslandMotion.expressiveFastEffects(), initialAlpha = 0f)

private val QueueExit: ExitTransition =
    scaleOut(animationSpec = IslandMotion.expressiveFastEffects(), targetScale = 0.60f) +
        fadeOut(animationSpec = IslandMotion.expressiveFastEffects(), targetAlpha = 0f)

private const val PILL_MAX_ICONS = 5
private const val BUBBLE_MAX_MINIS = 3

/**
 * Keeps a transition state per icon key so that removed icons stay in the list,
 * animating out, until their exit transition has finished.
 */
@Composable
private fun rememberQueueEntries(icons: List<StackIcon>): List<QueueEntry> {
    val states = remember { HashMap<Any, MutableTransitionState<Boolean>>() }
    val previousIcons = remember { mutableListOf<StackIcon>() }
    // A plain array rather than Compose state, so clearing it in SideEffect triggers no
    // recomposition.
    val firstComposition = remember { booleanArrayOf(true) }
    val exitBumper = remember { mutableIntStateOf(0) }
    // Read so that a finished exit animation triggers a recomposition.
    exitBumper.intValue

    val currentKeys = icons.map { it.key }.toHashSet()
    val leaving = mutableListOf<QueueEntry>()
    for (prev in previousIcons) {
        if (prev.key in currentKeys) continue
        val state = states[prev.key] ?: continue
        // A key that is idle and hidden has finished exiting, so its state is dropped and it is
        // not carried forward.
        if (state.isIdle && !state.currentState) {
            states.remove(prev.key)
            continue
        }
        state.targetState = false
        leaving += QueueEntry(
            icon = prev,
            visibility = state,
            leaving = true,
            onExited = remember { { exitBumper.intValue++ } },
        )
    }

    val entries = icons.map { icon ->
        val state = states.getOrPut(icon.key) {
            // Icons present on the first composition start visible and do not animate in; later
            // icons start hidden, and the true target set just below animates them in.
            MutableTransitionState(firstComposition[0])
        }
        state.targetState = true
        QueueEntry(icon = icon, visibility = state, leaving = false)
    }

    previousIcons.clear()
    // Leaving icons are kept here so the next composition checks them again until their exit
    // completes.
    previousIcons += icons + leaving.map { it.icon }

    SideEffect { firstComposition[0] = false }

    // Leaving entries come first, so they sit ahead of the current icons in the returned list.
    return leaving + entries
}

@Composable
private fun QueueExitWatcher(entry: QueueEntry) {
    if (!entry.leaving) return
    LaunchedEffect(entry.visibility) {
        // True only once the exit has settled at hidden; first suspends until then.
        snapshotFlow { entry.visibility.isIdle && !entry.visibility.currentState }
            .first { it }
        entry.onExited()
    }
}

const val OVERLAP_MAX = 3
private const val OVERFLOW_KEY = "queue_overflow"

private const val OVERLAP_STEP = 0.55f
private const val OVERFLOW_STEP = 0.85f
