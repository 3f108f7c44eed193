/*
 * Pairs a queued stack icon with its visibility transition state, a leaving flag and an exit
 * callback that does nothing by default.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.MutableTransitionState
import com.qualario.essentials.island.model.StackIcon

internal class QueueEntry(
    val icon: StackIcon,
    val visibility: MutableTransitionState<Boolean>,
    val leaving: Boolean,
    val onExited: () -> Unit = {},
)
