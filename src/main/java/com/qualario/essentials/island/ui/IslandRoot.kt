/*
 * The island's root composable, IslandRoot, and its effects. IslandRoot draws one black surface
 * at the top centre and, in it, the state's stage: the compact row around the camera, the focused
 * item's line, or its card; beside it, the side bubble of the items that wait. The surface's
 * gestures (tap, long press, sideways swipe, pull, the compact jelly) go to the host's
 * IslandActions. Stage changes run IslandRootContentEffect; hideAfterSquash squashes the surface
 * away once the island is hidden and clears the shared visibility state. An item that peeks or
 * opens pulses the state's shadow behind the pill once; the settings screen's preview ring outlines
 * the pill. The suspend helpers move the island's Animatables toward pixel or fraction targets:
 * in inspection mode each snaps instantly, otherwise it animates with the smoothSpatial spec.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.state.IslandUiState
import com.qualario.essentials.island.ui.components.LocalIslandIconColor
import com.qualario.essentials.island.ui.components.islandAccent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * In inspection mode it returns at once, leaving squash and visibility as they are.
 */
private suspend fun hideAfterSquash(
    inspection: Boolean,
    stage: IslandStage,
    squash: Animatable<Float, AnimationVector1D>,
    catchUpAnim: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
) {
    if (inspection) {
        return
    }
    if (stage == IslandStage.Hidden) {
        // Island is hidden — wait (bounded) for any in-flight catch-up animation,
        // then squash invisible and drop the overlay.
        withTimeoutOrNull(IslandMotion.HIDE_BUBBLE_MS + 120L) {
            // The wait ends once catchUpAnim reaches 0.02 or below; on timeout withTimeoutOrNull
            // yields null and the squash proceeds anyway.
            snapshotFlow { catchUpAnim.value }.first { it <= 0.02f }
        }
        squash.animateTo(1f, IslandMotion.squash())
        // Set only after animateTo finishes, so the overlay is not dropped mid-squash.
        visible.value = false
    } else {
        // Any non-hidden stage restores squash to 0.
        squash.animateTo(0f, IslandMotion.smoothSpatial())
    }
}

/**
 * The Int pixel width becomes a Float target for the Animatable.
 */
private suspend fun sideWidthAnimate(
    inspection: Boolean,
    sideWidthAnim: Animatable<Float, AnimationVector1D>,
    sideWidthPx: Int,
) {
    if (inspection) {
        sideWidthAnim.snapTo(sideWidthPx.toFloat())
    } else {
        sideWidthAnim.animateTo(sideWidthPx.toFloat(), IslandMotion.smoothSpatial())
    }
}

private suspend fun slackAnimate(
    inspection: Boolean,
    slackAnim: Animatable<Float, AnimationVector1D>,
    slackTarget: Int,
) {
    if (inspection) {
        slackAnim.snapTo(slackTarget.toFloat())
    } else {
        slackAnim.animateTo(slackTarget.toFloat(), IslandMotion.smoothSpatial())
    }
}

private suspend fun queueWidthAnimate(
    inspection: Boolean,
    queueWidthAnim: Animatable<Float, AnimationVector1D>,
    queueWidthPx: Int,
) {
    if (inspection) {
        queueWidthAnim.snapTo(queueWidthPx.toFloat())
    } else {
        queueWidthAnim.animateTo(queueWidthPx.toFloat(), IslandMotion.smoothSpatial())
    }
}

private suspend fun lineShiftAnimate(
    lineInsetActive: Boolean,
    spec: IslandLayoutSpec,
    condensedLineActive: Boolean,
    queueWidthPx: Int,
    bubbleGapPx: Int,
    inspection: Boolean,
    lineShift: Animatable<Float, AnimationVector1D>,
) {
    // The shift is non-zero only when the inset is active, growDirection is 0 and the line is not
    // condensed. For example, queueWidthPx 40 and bubbleGapPx 8 give (40 + 8) / 2 = 24f.
    val targetShift = if (lineInsetActive && spec.growDirection == 0 && !condensedLineActive) {
        (queueWidthPx + bubbleGapPx) / 2f
    } else {
        0f
    }
    if (inspection) {
        lineShift.snapTo(targetShift)
    } else {
        lineShift.animateTo(targetShift, IslandMotion.smoothSpatial())
    }
}

/**
 * The island as a whole, drawn from [state] with the measurements of [spec]; every gesture goes
 * to [actions].
 */
@Composable
fun IslandRoot(
    state: IslandUiState,
    spec: IslandLayoutSpec,
    actions: IslandActions,
    modifier: Modifier = Modifier,
) {
    val inspection = LocalInspectionMode.current
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val currentState = rememberUpdatedState(state)
    val stage = state.stage

    val visible = remember { mutableStateOf(stage != IslandStage.Hidden) }
    val squash = remember { Animatable(if (stage == IslandStage.Hidden) 1f else 0f) }
    val catchUpAnim = remember { Animatable(0f) }
    val dismissOffset = remember { Animatable(0f) }
    val collapse = remember { Animatable(0f) }
    val outgoingAlpha = remember { Animatable(0f) }
    val outgoingMotion = remember { Animatable(0f) }
    val contentMotion = remember { Animatable(0f) }
    val contentAlpha = remember { Animatable(1f) }
    val wiggle = remember { Animatable(0f) }
    val jelly = remember { CompactJellyState() }
    val dismissCommitted = remember { mutableStateOf(false) }
    val dragCommitted = remember { mutableStateOf(false) }
    val compactLongPressed = remember { mutableStateOf(false) }
    val swipeIntent = remember { mutableStateOf<SwipeIntent?>(null) }
    val key = ContentKey(stage, state.focusedKey)
    val previousStage = remember { mutableStateOf(stage) }
    val lastKey = remember { mutableStateOf(key) }
    val outgoing = remember { mutableStateOf<ContentKey?>(null) }
    val backdrop = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }

    LaunchedEffect(stage, key) {
        IslandRootContentEffect(
            inspection, stage, dismissOffset, scope, collapse, key, outgoingAlpha, outgoingMotion,
            contentMotion, contentAlpha, visible, jelly, dismissCommitted, dragCommitted,
            previousStage, lastKey, outgoing
        )(this)
    }
    LaunchedEffect(stage) { hideAfterSquash(inspection, stage, squash, catchUpAnim, visible) }
    // An item that peeks or opens pulses the shadow behind the pill once.
    val pulse = remember { Animatable(0f) }
    val pulsing = remember { mutableStateOf(false) }
    val shadow = state.pulseShadow
    LaunchedEffect(state.focusedKey) {
        if (inspection || state.focusedKey == null) return@LaunchedEffect
        pulsing.value = true
        try {
            pulse.snapTo(1f)
            pulse.animateTo(0f, tween(shadow.durationMs, easing = LinearEasing))
        } finally {
            pulsing.value = false
        }
    }
    if (stage == IslandStage.Hidden && !visible.value) return

    val cameraSlotPx = with(density) { spec.cameraSlotWidth.roundToPx() }
    val shape = remember(spec, density) {
        with(density) { SurfaceShape(spec.compactHeight.toPx(), spec.expandedCorner.toPx()) }
    }
    val focused = state.focused
    val accent = focused?.accent ?: islandAccent()
    val expandedScope = remember(spec, accent, stage, focused?.key, actions) {
        object : IslandExpandedScope {
            override val spec: IslandLayoutSpec = spec
            override val accent: Color = accent
            override val current: Boolean = stage == IslandStage.Expanded
            override fun keepAlive() = actions.onInteraction()
            override fun collapse() = actions.onCollapse()
            override fun setTextInput(active: Boolean) = actions.onTextInputChanged(active)
            override fun openApp() = actions.onOpenFocused()
        }
    }

    // Room below the pill for the shadow while it pulses, so the window does not cut it off.
    val shadowRoom = if (pulsing.value) {
        spec.compactHeight * (shadow.yShift + shadow.size * shadow.spread / 2f - 0.5f).coerceAtLeast(0f)
    } else 0.dp
    Box(modifier.fillMaxWidth().padding(bottom = shadowRoom), contentAlignment = Alignment.TopCenter) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        val press = jelly.press.value
                        val stretch = jelly.stretch.value
                        translationX = dismissOffset.value + wiggle.value + stretch.x / 2f
                        translationY = -collapse.value * 24.dp.toPx()
                        scaleX = (1f - 0.05f * press) * (1f - 0.15f * collapse.value) *
                            (1f + stretch.x / size.width.coerceAtLeast(1f))
                        scaleY = (1f - 0.08f * press) * (1f - squash.value) *
                            (1f + stretch.y / size.height.coerceAtLeast(1f))
                        alpha = (1f - squash.value) * (1f - 0.5f * collapse.value)
                        transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 0f)
                    }
                    .pulseShadow(shadow, accent, pulsing.value) { if (pulsing.value) pulse.value else 0f }
                    .clip(shape)
                    .background(Color.Black)
                    // The settings screen's preview ring outlines the pill's bounds on the camera.
                    .then(if (state.previewRing) Modifier.border(2.dp, accent, shape) else Modifier)
                    .pointerInput(stage, LongPressHandler(actions, context, scope, currentState, compactLongPressed, jelly))
                    .pointerInput(stage, IslandDragGestureHandler(
                        stage, view, scope, swipeIntent, currentState, dismissOffset, context, actions,
                        dismissCommitted, spec, cameraSlotPx, collapse, dragCommitted
                    ))
                    .pointerInput(stage) {
                        if (stage != IslandStage.Compact) {
                            islandTapGestures(stage, actions, context, currentState, compactLongPressed, scope, density, wiggle)
                        } else {
                            islandCompactGestures(stage, jelly, scope, context, actions, compactLongPressed)
                        }
                    }
                    .animateContentSize(IslandMotion.compactSize)
            ) {
                backdrop.value?.let { Box(Modifier.matchParentSize()) { it() } }
                CompositionLocalProvider(
                    LocalIslandTextColor provides Color.White,
                    // Text that takes no island colour is white on the black surface too.
                    LocalContentColor provides Color.White,
                    LocalIslandIconColor provides (focused?.accent ?: LocalIslandIconColor.current),
                    LocalIslandCollapse provides { collapse.value },
                    LocalSurfaceBackdrop provides backdrop,
                ) {
                    Box(Modifier.graphicsLayer { alpha = contentAlpha.value }) {
                        when (stage) {
                            IslandStage.Compact -> CompactTemplate(
                                state = state,
                                spec = spec,
                                onCellTap = IslandTapHandler(actions, context, scope, density, wiggle),
                                onCellLongPress = IslandLongPressHandler(actions, context, currentState, compactLongPressed),
                                sideBubble = SideBubbleProgress(
                                    spec, state.arrangement.visibleItems.isNotEmpty(), stage, catchUpAnim
                                ),
                            )
                            IslandStage.Line -> focused?.line?.let { LineTemplate(it, spec) }
                            IslandStage.Expanded -> Box(Modifier.width(spec.expandedWidth)) {
                                focused?.expanded?.Content(expandedScope)
                            }
                            IslandStage.Hidden -> Spacer(Modifier.size(spec.cameraSlotWidth, spec.compactHeight))
                        }
                    }
                }
            }
            val bubble = state.sideBubble
            if (bubble != null && stage != IslandStage.Hidden) {
                Spacer(Modifier.width(6.dp))
                IslandSideBubble(
                    ownerKey = state.sideBubbleKey,
                    bubbleFor = { bubble },
                    size = spec.compactHeight,
                    modifier = Modifier.pointerInput(bubble, SideBubbleTapHandler(context, bubble)),
                )
            }
        }
    }
}
