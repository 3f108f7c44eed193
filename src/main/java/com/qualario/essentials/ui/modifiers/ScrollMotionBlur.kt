/*
 * Blurs a scrolling list along the scroll axis while it moves, like motion blur on a camera: the
 * faster the list scrolls, the stronger the vertical blur, and it settles back to sharp once the
 * list stops. The scroll distance comes from the nested-scroll deltas the list reports on its way
 * up, so it covers drags and flings alike. The blur is a render effect, which Android draws from
 * API 31 on; older devices and `enabled = false` get the list unchanged.
 */
package com.qualario.essentials.ui.modifiers

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs

// Blur in dp per pixel scrolled in one frame, its cap, and how much of the new target each frame
// takes over (the rest is the previous radius), which smooths out uneven frame deltas.
private const val DP_PER_PX_PER_FRAME = 0.12f
private const val MAX_BLUR_DP = 10f
private const val SMOOTHING = 0.35f
// Below this radius the blur is dropped altogether rather than drawn invisibly.
private const val MIN_BLUR_DP = 0.5f

fun Modifier.scrollMotionBlur(state: LazyListState, enabled: Boolean): Modifier = composed {
    if (!enabled) return@composed this

    val blurDp = remember { mutableFloatStateOf(0f) }
    // Pixels scrolled since the last frame; written by the connection, drained once per frame.
    val pendingPx = remember { floatArrayOf(0f) }
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                pendingPx[0] += consumed.y
                return Offset.Zero
            }
        }
    }

    LaunchedEffect(state) {
        // The frame loop runs only while the list scrolls; when it stops, the radius decays to 0.
        snapshotFlow { state.isScrollInProgress }.collectLatest { scrolling ->
            while (scrolling || blurDp.floatValue > 0f) {
                withFrameNanos { }
                val target = if (scrolling) {
                    (abs(pendingPx[0]) * DP_PER_PX_PER_FRAME).coerceAtMost(MAX_BLUR_DP)
                } else {
                    0f
                }
                pendingPx[0] = 0f
                val next = blurDp.floatValue + (target - blurDp.floatValue) * SMOOTHING
                blurDp.floatValue = if (next < MIN_BLUR_DP && target == 0f) 0f else next
            }
        }
    }

    this
        .nestedScroll(connection)
        .graphicsLayer {
            val radiusDp = blurDp.floatValue
            renderEffect = if (radiusDp >= MIN_BLUR_DP) {
                BlurEffect(radiusX = 0f, radiusY = radiusDp.dp.toPx(), edgeTreatment = TileMode.Decal)
            } else {
                null
            }
        }
}
