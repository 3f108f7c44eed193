/*
 * Turns a surface's observed size and position changes into a squash-and-stretch scale that
 * settles back to rest. observe() samples geometry, turns growth and travel speed into a per-axis
 * target stretch, and wakes run() through a conflated channel. run() steps one damped spring per
 * axis on each frame until step() reports that the surface has gone quiet and both axes are at
 * rest. applyTo() reads the spring state while drawing and divides out the area change. The last*
 * fields are the sampling baseline: store() writes them, and release() clears them.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.channels.Channel
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * A spring-driven, velocity-powered, volume-preserving deformation field.
 *
 * Observed size and position changes set a target stretch per axis; one
 * dt-stepped spring per axis chases it, and the result is applied as an
 * area-preserving graphics-layer scale. When both a [field] and a [bond] are
 * given, the surface's bounds are reported to the field on every observation.
 */
@Stable
class LiquidBody internal constructor(
    private val spec: LiquidSpec,
    private val field: LiquidField? = null,
    private val bond: LiquidBond? = null,
) {
    /**
     * Only step() integrates these, and they are zeroed only when the surface is stale and
     * settled.
     */
    private var velocityX = 0f // stretch per second
    private var velocityY = 0f
    /**
     * Held in snapshot state because applyTo() reads them inside a graphicsLayer block, so each
     * spring step redraws the layer.
     */
    private var stretchX by mutableFloatStateOf(0f) // soft-bounded stretch above 1, draw phase only
    private var stretchY by mutableFloatStateOf(0f)
    /**
     * Zero means there is no baseline yet, so the next observe() call records one instead of
     * deriving a velocity.
     */
    private var lastSample = 0L
    private var lastWidth = 0f
    private var lastHeight = 0f
    private var lastPosition = Offset.Zero
    /**
     * Written by observe() and forced back to zero by step() once observations stop arriving.
     */
    private var targetX = 0f
    private var targetY = 0f

    // data conflation: a single pending wake, nothing else crosses the channel
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Report the surface's current size and position. The size feeds the
     * spring's target stretch, the position measures translation travel.
     * Observations closer than [MIN_SAMPLE_S] apart are dropped; the rest wake the loop.
     */
    fun observe(size: IntSize, position: Offset) {
        // the surface's own geometry joins the field
        if (field != null && bond != null) {
            // The field is told before the decimation check, so it sees every observation,
            // including ones dropped below.
            field.report(
                Rect(position, size.toSize()),
                bond,
            )
        }
        val now = System.nanoTime()
        // A non-positive baseline size also re-baselines, which keeps the divisions by lastWidth
        // and lastHeight below from dividing by zero.
        if (lastSample == 0L || lastWidth <= 0f || lastHeight <= 0f) {
            // first observation sets the baseline; no velocity can be derived yet
            store(size.width.toFloat(), size.height.toFloat(), position, now)
            return
        }
        val dt = (now - lastSample) / NANOS
        if (dt < MIN_SAMPLE_S) return // decimate: never observe per animation event
        // relative velocities: per second, normalised to size
        val growX = (size.width - lastWidth) / lastWidth / dt
        val growY = (size.height - lastHeight) / lastHeight / dt
        // Travel uses the absolute distance, so movement in either direction only adds positive
        // stretch on its axis.
        val travelX = kotlin.math.abs(position.x - lastPosition.x) / lastWidth / dt
        val travelY = kotlin.math.abs(position.y - lastPosition.y) / lastHeight / dt
        // soft cap: near-linear for small input, asymptotic to ±maxStretch,
        // never a hard clamp that flattens the crest
        targetX = soft(growX * spec.sizeGain + travelX * spec.travelGain)
        targetY = soft(growY * spec.sizeGain + travelY * spec.travelGain)
        store(size.width.toFloat(), size.height.toFloat(), position, now)
        // On a conflated channel trySend never suspends, and a burst of observations leaves one
        // pending wake.
        wake.trySend(Unit)
    }

    // ±max bound: identity near zero, asymptotic to ±max beyond
    private fun soft(raw: Float, max: Float = spec.maxStretch): Float =
        max * kotlin.math.tanh(raw / max)

    /** Release the field contribution when the surface leaves composition. */
    fun release() {
        if (field != null && bond != null) field.remove(bond.id)
        // reset the decimation baseline so a re-entered surface re-baselines
        // instead of deriving one garbage velocity from the stale last sample
        lastSample = 0L
    }

    /**
     * Only baselines are stored here, and the targets stay with their callers.
     */
    private fun store(width: Float, height: Float, position: Offset, now: Long) {
        lastWidth = width
        lastHeight = height
        lastPosition = position
        lastSample = now
    }

    /**
     * The spring itself: starts on the conflated wake and sleeps again when both
     * axes settle near rest, so an idle island costs nothing between transitions.
     */
    suspend fun run() {
        val signals = wake.iterator()
        while (signals.hasNext()) {
            signals.next()
            // Reset on each wake, so the first frame uses FALLBACK_DT rather than the whole gap
            // since the spring last settled.
            var last = 0L
            while (true) {
                val now = withFrameNanos { it }
                val dt = if (last == 0L) FALLBACK_DT
                else ((now - last) / NANOS).coerceAtMost(MAX_DT) // explicit hitch clamp
                if (!step(dt)) break // settled: sleep until the next observation wakes the loop
                last = now
            }
        }
    }

    /** One spring step; returns false once both axes are substantially at rest. */
    private fun step(dt: Float): Boolean {
        // Measured from the last accepted observation, because decimated calls leave lastSample
        // unchanged.
        val staleNanos = System.nanoTime() - lastSample
        val stale = staleNanos > IDLE_NS
        if (stale) {
            targetX = 0f
            targetY = 0f
        }
        // substepping keeps the spring stable across a whole frame step
        val damping = 2f * spec.damping * sqrt(spec.stiffness)
        var t = dt
        val stateMax = spec.maxStretch * OVERSHOOT // near-limit overshoot is the point; runaway is not
        while (t > 0f) {
            // Example: a 1/30 s frame runs four 1/120 s substeps.
            val h = min(t, SUBSTEP)
            // Velocity is updated first, and the new velocity then moves the stretch
            // (semi-implicit Euler).
            velocityX += (spec.stiffness * (targetX - stretchX) - damping * velocityX) * h
            velocityY += (spec.stiffness * (targetY - stretchY) - damping * velocityY) * h
            stretchX = soft(stretchX + velocityX * h, stateMax)
            stretchY = soft(stretchY + velocityY * h, stateMax)
            t -= h
        }
        val restX = kotlin.math.abs(stretchX) < EPSILON && kotlin.math.abs(velocityX) < EPSILON
        val restY = kotlin.math.abs(stretchY) < EPSILON && kotlin.math.abs(velocityY) < EPSILON
        val settled = restX && restY
        // Snapping to exact zero happens only when the surface is also stale, so a resting spring
        // keeps stepping while observations keep coming.
        if (stale && settled) {
            stretchX = 0f
            stretchY = 0f
            velocityX = 0f
            velocityY = 0f
        }
        // keep stepping until the surface is idle and the spring has settled
        return !(stale && settled)
    }

    /** Area-preserving squash & stretch, applied about [origin]. */
    internal fun applyTo(scope: GraphicsLayerScope, origin: TransformOrigin) {
        // Example: stretchX 0.2, stretchY 0 and volume 1 give a product of 1.2 and a divisor of
        // √1.2 ≈ 1.095, so the scales become 1.095 and 0.913, whose product is 1; with volume 0 no
        // correction is applied.
        var sx = 1f + stretchX
        var sy = 1f + stretchY
        val volume = (sx * sy).pow(spec.volume * 0.5f) // geometric correction about the identity
        sx /= volume
        sy /= volume
        scope.scaleX = sx
        scope.scaleY = sy
        scope.transformOrigin = origin
    }

    private companion object {
        const val NANOS = 1_000_000_000f
        const val MIN_SAMPLE_S = 0.006f // ~166 Hz observation cap
        const val IDLE_NS = 60_000_000L // longer without an observation means a quiescent surface
        const val MAX_DT = 1f / 30f // hitch clamp per spring step
        const val FALLBACK_DT = 1f / 60f
        const val SUBSTEP = 1f / 120f // stability substep
        const val EPSILON = 0.0008f // ~0.08 % of size is optically at rest
        const val OVERSHOOT = 1.5f // spring state is bounded to ±1.5 * max
    }
}
