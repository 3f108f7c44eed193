/*
 * Turns drags on the island into either a sideways slide toward dismissal or a pull that collapses
 * it, driving the shared dismissOffset and collapse animatables while the finger moves. Each drag
 * event rebuilds the mode from running totals, launches coroutines on the given scope to move both
 * animatables, publishes a SwipeIntent preview, and fires haptics when the commit threshold is
 * crossed or the finger travels another 16 dp. On release the mode picks dismissFling or
 * dragRelease, and tracked velocity lets a fast fling commit even when the drag was too short. A
 * cancel resets both animatables.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.state.IslandUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * The handler writes swipeIntent on every drag event. It passes dismissCommitted and dragCommitted
 * on to the release helpers without reading them itself.
 */
internal class IslandDragGestureHandler(
    private val stage: IslandStage,
    private val view: View,
    private val scope: CoroutineScope,
    private val swipeIntent: MutableState<SwipeIntent?>,
    private val currentState: State<IslandUiState>,
    private val dismissOffset: Animatable<Float, AnimationVector1D>,
    private val context: Context,
    private val actions: IslandActions,
    private val dismissCommitted: MutableState<Boolean>,
    private val spec: IslandLayoutSpec,
    private val cameraSlotPx: Int,
    private val collapse: Animatable<Float, AnimationVector1D>,
    private val dragCommitted: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only the Line and Expanded stages react to drags. Any other stage returns at once, so no
        // drag detector is installed.
        if (stage != IslandStage.Line && stage != IslandStage.Expanded) return
        // A pull reaches full collapse at 120 dp. For example, a 60 dp upward pull gives a
        // fraction of 0.5.
        val collapseRangePx = 120.dp.toPx()
        // Sideways travel beyond 48 dp arms a dismiss, but only while the focused item is
        // dismissible.
        val dismissCommitPx = 48.dp.toPx()
        // Sized relative to the screen width.
        val flyOffPx =
            view.resources.displayMetrics.widthPixels * 0.85f
        // The tracker is reset in onDragStart, so the release velocity reflects only the current
        // gesture.
        val velocityTracker = VelocityTracker()
        // In the Line stage an inward horizontal pull collapses instead of sliding.
        val peek = stage == IslandStage.Line
        // These vars live for the whole gesture and are reset in onDragStart. currentDragFraction
        // is the exception: onDrag overwrites it on every event.
        var dragStartX = 0f
        var totalDragX = 0f
        var totalDragY = 0f
        var horizontalDrag = false
        var commitLit = false
        var currentDragFraction = 0f
        // lastHapticY stores the straight-line drag distance at the last step haptic.
        var lastHapticY = 0f
        val hapticStepPx = 16.dp.toPx()
        detectDragGestures(
            onDragStart = { startOffset ->
                velocityTracker.resetTracking()
                dragStartX = startOffset.x
                totalDragX = 0f
                totalDragY = 0f
                lastHapticY = 0f
                commitLit = false
                horizontalDrag = false
            },
            onDrag = { change, dragAmount ->
                change.consume()
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                totalDragX += dragAmount.x
                totalDragY += dragAmount.y

                val inward = totalDragX * inwardSign(
                    spec,
                    cameraSlotPx,
                    dragStartX,
                    totalDragX
                )
                val horizontal = abs(totalDragX) >= abs(totalDragY)
                val dismissible = currentState.value.focused?.dismissible == true
                // Horizontal drags slide toward dismissal; everything else pulls the collapse.
                horizontalDrag =
                    if (peek) {
                        // In peek mode only an outward or neutral sideways drag counts as a slide.
                        // An inward one falls through to the collapse branch.
                        horizontal && inward <= 0f
                    } else {
                        horizontal
                    }
                if (horizontalDrag) {
                    // A slide zeroes the pull fraction and snaps collapse, so slide and collapse
                    // are never driven in the same event.
                    currentDragFraction = 0f
                    scope.launch { SnapCollapseToZero(collapse)() }
                    scope.launch {
                        SnapDismissOffset(dismissOffset, dismissible, totalDragX)()
                    }
                } else {
                    // Upward movement has negative Y, so negating it gives a positive pull. In
                    // peek mode the larger of inward and upward travel wins: for example, 40 px
                    // inward and 10 px up gives 40 px.
                    var pullPx = -totalDragY
                    if (peek) {
                        pullPx = max(inward, pullPx)
                    }
                    // The fraction is clamped to 0..1, so downward pulls give 0 and pulls past 120
                    // dp stay at 1.
                    currentDragFraction =
                        (pullPx / collapseRangePx).coerceIn(
                            0f, 1f
                        )
                    scope.launch { SnapCollapseToProgress(collapse, currentDragFraction)() }
                    scope.launch { SnapDismissOffsetToZero(dismissOffset)() }
                }
                val overcommit =
                    if (horizontalDrag) {
                        // A slide previews dismissal only past 48 dp and only for a dismissible
                        // item. A pull previews hiding past 20 % of the range, which is 24 dp.
                        abs(totalDragX) >
                                dismissCommitPx &&
                                dismissible
                    } else {
                        currentDragFraction >
                                0.2f
                    }
                swipeIntent.value =
                    if (!overcommit) {
                        null
                    } else if (!horizontalDrag) {
                        SwipeIntent.Hide
                    } else {
                        SwipeIntent.Dismiss
                    }
                if (overcommit != commitLit) {
                    commitLit = overcommit
                    if (overcommit) {
                        IslandHaptics.thresholdReached(context)
                    } else {
                        IslandHaptics.thresholdLeft(context)
                    }
                } else {
                    // When there is no transition, a step tick fires each time the straight-line
                    // distance moves 16 dp from the last tick. For example, 12 dp across and 16 dp
                    // up gives 20 dp, which is one step from 0.
                    val total = hypot(
                        totalDragX,
                        totalDragY
                    )
                    if (
                        abs(
                            total -
                                    lastHapticY
                        ) >=
                        hapticStepPx
                    ) {
                        lastHapticY = total
                        IslandHaptics.dragStep(context)
                    }
                }
            },
            onDragEnd = {
                swipeIntent.value =
                    null
                val velocity = velocityTracker.calculateVelocity()
                val velocityY = velocity.y
                val velocityX = velocity.x
                if (horizontalDrag) {
                    // The focused item is read at release, so dismissibility is checked against
                    // the current item.
                    val focused = currentState.value.focused
                    // A decisive fling also commits a preview that was
                    // short of the drag threshold.
                    val flung = abs(velocityX) > 1500f
                    // A fling takes its direction from velocity; otherwise the sign of the total
                    // drag decides. A total of exactly 0 maps to -1.
                    val flingDirection =
                        if (flung) {
                            velocityX
                        } else {
                            totalDragX
                        }
                    val direction = if (flingDirection > 0f) 1f else -1f
                    // A non-dismissible item never commits, however far or fast it was dragged.
                    val committed =
                        focused?.dismissible == true &&
                                (commitLit || flung)
                    scope.launch {
                        animateIslandDismiss(
                            commit = committed,
                            focused = focused,
                            dismissOffset = dismissOffset,
                            v = velocity,
                            context = context,
                            dir = direction,
                            flyOff = flyOffPx,
                            actions = actions,
                            currentState = currentState,
                            dismissCommitted = dismissCommitted
                        )
                    }
                } else {
                    // Speed is expressed in collapse ranges per second. In peek mode the faster of
                    // inward and upward speed counts.
                    val pullVelocity =
                        (if (peek) {
                            max(
                                velocityX * inwardSign(
                                    spec,
                                    cameraSlotPx,
                                    dragStartX,
                                    totalDragX
                                ),
                                -velocityY
                            )
                        } else {
                            -velocityY
                        }) / collapseRangePx
                    // The release commits if the preview was armed or the pull speed tops two
                    // ranges per second, which is 240 dp/s.
                    val committed = commitLit || pullVelocity > 2f
                    scope.launch {
                        releaseIslandDrag(
                            commit = committed,
                            context = context,
                            collapse = collapse,
                            pullVelocity = pullVelocity,
                            actions = actions,
                            dragCommitted = dragCommitted
                        )
                    }
                }
            },
            onDragCancel = {
                swipeIntent.value =
                    null
                scope.launch {
                    // A cancel clears the preview and hands both animatables to their reset
                    // helpers without committing anything.
                    AnimateCollapseToZero(collapse)()
                }
                scope.launch {
                    resetDismissOffset(
                        dismissOffset
                    )
                }
            }

        )
    }

    /**
     * Returns +1 when the drag started left of the camera-slot centre cx and -1 when it started
     * right of it, so multiplying by dx makes movement toward cx positive. For example, with width
     * 300, slot 60 and growDirection > 0, cx is 30. A drag starting at 100 gets -1, so a 20 px
     * leftward drag reads as 20 inward. A drag starting exactly at cx always reads as outward or
     * zero.
     */
    private fun PointerInputScope.inwardSign(
        spec: IslandLayoutSpec,
        cameraSlotPx: Int,
        startX: Float,
        dx: Float
    ): Float {
        val cx = when {
            spec.growDirection > 0 -> cameraSlotPx / 2f
            spec.growDirection < 0 -> size.width - cameraSlotPx / 2f
            else -> size.width / 2f
        }
        return when {
            startX < cx -> 1f
            startX > cx -> -1f
            else -> if (dx >= 0f) -1f else 1f
        }
    }
}
