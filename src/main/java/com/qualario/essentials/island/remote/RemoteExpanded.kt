/*
 * Hosts a remote display streamed through a RemoteSurfaceSession inside the expanded island, with
 * a SurfaceView layered over an optional frozen snapshot. Effects report the scope and layout back
 * to the caller. The live view is shown only when three things hold: a reveal timer has finished,
 * the island is not collapsing or paused, and the session reports a surface. The view fades
 * between fully visible and hidden. The SurfaceView attaches to the session when it joins a window
 * and detaches when it leaves. It shares two small arrays with the update block, so resize and
 * outline invalidation run only when something changed.
 */
package com.qualario.essentials.island.remote

import android.graphics.Outline
import android.graphics.PixelFormat
import android.os.Build
import android.view.SurfaceView
import android.view.View
import android.view.ViewOutlineProvider
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.island.ui.LocalIslandCollapse
import com.qualario.essentials.island.ui.motionTween
import kotlinx.coroutines.delay

/**
 * Milliseconds the island must stay current before the stream may show; until then only the
 * snapshot backdrop is visible.
 */
private const val REVEAL_DELAY_MS = 280L

/**
 * Pause signal for the hosted surface. When it returns true the surface fades out and taps are
 * no longer forwarded. Defaults to "never paused".
 */
val LocalRemotePaused: ProvidableCompositionLocal<() -> Boolean> = compositionLocalOf { { false } }

/**
 * The expanded surface hosting the remote display.
 *
 * 1. While composed it hands [scope] to [onScope], and reports the expanded layout spec,
 *    density and accent through [onLayout].
 * 2. The view is sized to the island's expanded bounds ([reportedHeightPx] when known, otherwise
 *    [heightDp]) and forwards size changes to the [RemoteSurfaceSession].
 * 3. Taps inside the island are forwarded to the remote screen while the live surface is shown.
 */
@Composable
fun RemoteExpanded(
    session: RemoteSurfaceSession?,
    scope: IslandExpandedScope,
    heightDp: Int,
    reportedHeightPx: Int,
    snapshot: ImageBitmap?,
    onScope: (IslandExpandedScope?) -> Unit,
    onLayout: (spec: IslandLayoutSpec, density: Float, accent: Color) -> Unit,
) {
    // Hand the overlay the current scope; cleared again when this leaves the composition.
    DisposableEffect(scope) {
        onScope(scope)
        onDispose { onScope(null) }
    }
    val density = LocalDensity.current

    // Report the current spec, density and accent to the overlay whenever any of them changes.
    val accent = scope.accent
    LaunchedEffect(scope.spec, density.density, accent) {
        onLayout(scope.spec, density.density, accent)
    }

    // Island outer bounds = content inset by outset on each side→ full = width+2*outset.
    val expandedWidth = scope.spec.expandedWidth
    val expandedOutset = scope.spec.expandedOutset
    val widthDp = expandedWidth + expandedOutset * 2
    // A reported height of zero or less counts as unknown and falls back to heightDp at the
    // current density, so 120dp at density 2.75 gives 330px.
    val resolvedHeightPx = if (reportedHeightPx > 0) reportedHeightPx else with(density) { heightDp.dp.roundToPx() }
    val boxModifier = Modifier
        .width(widthDp)
        .height(with(density) { resolvedHeightPx.toDp() })

    // Session unavailable (pre-R / no session): hold an empty box of the right size.
    if (session == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        // The Spacer keeps the same footprint as the live case, so the island's layout is the same
        // with or without a session.
        Spacer(modifier = boxModifier)
        return
    }

    // Rounded to whole pixels because session.resize takes integer sizes; the height is already in
    // pixels.
    val widthPx = with(density) { widthDp.roundToPx() }
    val heightPx = resolvedHeightPx
    // Latest size for the attach/detach listener, which is created once in factory.
    val currentWidthPx by rememberUpdatedState(widthPx)
    val currentHeightPx by rememberUpdatedState(heightPx)

    // Reveal the live stream only once the island has been current for REVEAL_DELAY_MS; before
    // then the frozen snapshot backdrop is shown instead.
    var canReveal by remember { mutableStateOf(false) }
    // Each change of scope.current restarts this effect. If the island stops being current before
    // the 280 ms delay ends, the pending delay is cancelled with the old coroutine and canReveal
    // stays false.
    LaunchedEffect(scope.current) {
        if (scope.current) {
            delay(REVEAL_DELAY_MS)
            canReveal = true
        } else {
            canReveal = false
        }
    }
    // A drag is in progress once the collapse progress has risen above 0.02 or the surface is
    // paused. Reading collapse() inside a derived state keeps the fade reactive without
    // recomposing on every frame.
    val collapse = LocalIslandCollapse.current
    val paused = LocalRemotePaused.current
    // With the 0.02 threshold, a collapse progress of 0.01 still counts as not dragging, while
    // 0.05 counts as dragging and hides the stream.
    val dragging = remember { derivedStateOf { collapse() > 0.02f || paused() } }
    // All three conditions must hold, so a revealed island whose session has no surface yet keeps
    // showing the snapshot.
    val live = canReveal && !dragging.value && session.hasSurface
    // Becoming live fades in over a 160 ms tween. Losing liveness snaps straight to 0, so the
    // surface vanishes the moment a drag starts or the surface pauses.
    val fade by animateFloatAsState(
        targetValue = if (live) 1f else 0f,
        animationSpec = if (live) motionTween(160) else snap(),
        label = "remoteFade",
    )
    // Clip the hosted surface to the island's own corner shape so it never pokes past the blob.
    val cornerPx = with(density) { scope.spec.expandedCorner.toPx() }

    // Last reported size + corner, read and updated on the main thread only.
    val lastSize = remember { intArrayOf(0, 0) }
    val lastCorner = remember { floatArrayOf(0f) }

    // Latest interactive state for the gesture handler below. `pointerInput` is keyed only on
    // `session`, so revealed/dragging are read through this holder instead of being captured,
    // and a tap landing mid-drag is not forwarded to the remote screen.
    val isInteractive by rememberUpdatedState(canReveal && !dragging.value)

    Box(
        modifier = boxModifier
            .pointerInput(session) {
                // Tap offsets are in this box's pixels and go straight to session.tap. The box has
                // the same width and height that are reported through resize.
                detectTapGestures { offset ->
                    // Only forward taps while the live surface is revealed and not being dragged.
                    if (isInteractive) {
                        session.tap(offset.x, offset.y)
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Frozen-frame backdrop behind the stream, stretched to fill the island.
        if (snapshot != null) {
            Image(
                bitmap = snapshot,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds,
            )
        }
        // factory builds the SurfaceView once. update runs again whenever values it reads change,
        // such as fade, cornerPx or the pixel size.
        // One view per session: on another brief page the old view detaches, releasing its
        // session, and a new one attaches, requesting the new session's surface.
        key(session) {
            AndroidView(
                modifier = Modifier.matchParentSize(),
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        // Draw the video as a media overlay layer with a translucent surface format.
                        setZOrderMediaOverlay(true)
                        holder.setFormat(PixelFormat.TRANSLUCENT)
                        // Clip contents to the island's rounded bounds, expands + shrinks with the blob.
                        outlineProvider = object : ViewOutlineProvider() {
                            override fun getOutline(view: View, outline: Outline) {
                                // The corner radius is read from lastCorner when the outline is built,
                                // so update must store the new radius before calling
                                // invalidateOutline.
                                outline.setRoundRect(0, 0, view.width, view.height, lastCorner[0])
                            }
                        }
                        clipToOutline = true
                        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(v: View) {
                                // Request the provider's surface for this view at its size, then
                                // report the current size once.
                                session.request(v as SurfaceView, currentWidthPx, currentHeightPx)
                                // This check against lastSize skips a resize that update already
                                // reported. When the view re-attaches at an unchanged size, no resize
                                // is sent.
                                if (lastSize[0] != currentWidthPx || lastSize[1] != currentHeightPx) {
                                    lastSize[0] = currentWidthPx
                                    lastSize[1] = currentHeightPx
                                    session.resize(currentWidthPx, currentHeightPx)
                                }
                            }

                            // Called from the view's own detach, so the session is released whenever
                            // the AndroidView leaves the window, including when this composable is
                            // disposed.
                            override fun onViewDetachedFromWindow(v: View) {
                                // Release this view's surface: the provider tears its surface down.
                                session.release()
                            }
                        })
                    }
                },
                update = { view ->
                    // Fade in/out with the live stream vs. the snapshot backdrop beneath.
                    view.alpha = fade
                    view.visibility = if (fade > 0f) View.VISIBLE else View.INVISIBLE
                    // Reflect the corner into this view's clip outline + invalidate so it tracks
                    // the blob shape as it expands/shrinks.
                    if (lastCorner[0] != cornerPx) {
                        // The outline is invalidated only when the radius actually changes. This
                        // avoids rebuilding the clip on every update pass while still following the
                        // island's shape.
                        lastCorner[0] = cornerPx
                        view.invalidateOutline()
                    }
                    // Report the size only when it actually changed, and only while attached.
                    if (view.isAttachedToWindow && (lastSize[0] != widthPx || lastSize[1] != heightPx)) {
                        lastSize[0] = widthPx
                        lastSize[1] = heightPx
                        session.resize(widthPx, heightPx)
                    }
                },
            )
        }
    }

}
