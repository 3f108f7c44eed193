/*
 * Animates and paints liquid bridges between rectangles that callers register by id. report and
 * remove update a snapshot state map and signal a conflated channel. run waits on that channel and
 * then calls step once per frame until every pair has settled. step integrates one spring per
 * id-sorted pair, drops links whose pair is gone and bumps tick. draw reads tick so it repaints
 * after each step, then turns each link's strength into a path through neck, horizontalNeck and
 * inset.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.channels.Channel

/**
 * Draws liquid-like bridges between reported shapes that come within [reach] of each other. Each
 * pair's bridge strength follows a spring toward a target set by their gap, and the target drains
 * away once the gap has held still for a while.
 */
class LiquidField {

    /**
     * Per-pair spring state: strength and velocity of the spring, the gap seen on the previous
     * step (NaN until the first step) and the seconds that gap has held within REST_SLOP.
     */
    private class Link(var strength: Float = 0f, var velocity: Float = 0f, var gap: Float = Float.NaN, var rest: Float = 0f)

    private class Node(val bounds: Rect, val bond: LiquidBond)

    private val nodes = mutableStateMapOf<String, Node>()
    /**
     * A plain map, not snapshot state; keys are "idA|idB" with idA sorting before idB, so each
     * pair has exactly one entry.
     */
    private val links = HashMap<String, Link>()
    /**
     * Conflated, so many reports between frames collapse into one pending wake-up, and trySend
     * never suspends the caller.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Has no meaning beyond being read in draw; incrementing it once per step invalidates whatever
     * drew the bridges.
     */
    private var tick by mutableIntStateOf(0)

    fun report(bounds: Rect, bond: LiquidBond) {
        /**
         * Reporting an existing id replaces its node; the new bounds take effect on the next step.
         */
        nodes[bond.id] = Node(bounds, bond)
        wake.trySend(Unit)
    }

    fun remove(id: String) {
        nodes.remove(id)
        wake.trySend(Unit)
    }

    /**
     * Steps the springs on every frame while any pair is still settling, and sleeps on the channel
     * otherwise until a node is reported or removed.
     */
    suspend fun run() {
        var last = 0L
        for (wake in wake) {
            // Resets the clock so a burst's first frame uses FALLBACK_DT rather than a delta
            // spanning the whole idle period.
            last = 0L
            while (true) {
                val nanos = withFrameNanos { it }
                // Frames 16.6 ms apart give dt of about 0.0166 s, while a 100 ms hitch is capped
                // to 1/30 s.
                val dt = if (last == 0L) FALLBACK_DT else ((nanos - last) / NANOS).coerceAtMost(MAX_DT)
                last = nanos
                // Once nothing moves, the loop returns to waiting; a report sent during the burst
                // leaves a pending element, so the next burst starts at once.
                if (!step(dt)) break
            }
        }
    }

    /** @return whether anything is still animating and the loop has to keep stepping. */
    private fun step(dt: Float): Boolean {
        var moving = false
        val live = HashSet<String>()
        // Sorting by id keeps the pair order stable, so a pair maps to the same key here and in
        // draw on every frame.
        val ordered = nodes.values.sortedBy { it.bond.id }
        for (i in ordered.indices) {
            val a = ordered[i]
            for (j in i + 1 until ordered.size) {
                val b = ordered[j]
                val key = "${a.bond.id}|${b.bond.id}"
                live += key
                val link = links.getOrPut(key) { Link() }
                val gap = gapBetween(a.bounds, b.bounds)
                // Rest time accumulates while the gap moves less than REST_SLOP between steps; a
                // larger move or a fresh link (gap still NaN) resets it to zero.
                link.rest = if (!link.gap.isNaN() && abs(gap - link.gap) < REST_SLOP) link.rest + dt else 0f
                link.gap = gap
                // once a separated pair has held its gap still, its target fades out
                val rest = if (gap > 0f) 1f - smooth(link.rest / REST_S) else 1f
                val target = targetFor(gap) * rest
                var left = dt
                // Splits dt into substeps of at most 1/120 s: 1/30 s runs as four steps. Velocity
                // is updated before strength, so each strength step uses the new velocity.
                while (left > 0f) {
                    val step = min(left, SUBSTEP)
                    val acceleration = STIFFNESS * (target - link.strength) - DAMPING * link.velocity
                    link.velocity += acceleration * step
                    link.strength += link.velocity * step
                    left -= step
                }
                // A separated pair within reach keeps the loop running until its rest time reaches
                // REST_S, even when the spring momentarily matches its target.
                if (abs(link.strength - target) > EPSILON || abs(link.velocity) > EPSILON ||
                    (gap > 0f && link.rest < REST_S && targetFor(gap) > 0f)
                ) moving = true
            }
        }
        // Removing a node discards its links, so a re-added id starts from zero strength.
        links.keys.retainAll(live)
        tick++
        return moving
    }

    /**
     * With reach 40, a gap of 10 gives smooth(0.75) of about 0.84. A gap of reach or more gives 0,
     * and overlap clamps to gap 0 for a target of 1.
     */
    private fun targetFor(gap: Float): Float =
        if (reach <= 0f) 0f else smooth(1f - gap.coerceAtLeast(0f) / reach)

    /** Gap within which a pair starts to bond; zero or less disables bonding. */
    var reach = 0f

    /**
     * Smoothstep 3c² - 2c³ on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat
     * ends.
     */
    private fun smooth(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }

    /**
     * Takes the larger axis separation rather than a Euclidean distance, and is negative when the
     * rects overlap on both axes. For x spans 0..10 and 15..25 with y overlapping, dx is 5 and dy
     * is negative, so the gap is 5.
     */
    private fun gapBetween(a: Rect, b: Rect): Float {
        val dx = max(a.left - b.right, b.left - a.right)
        val dy = max(a.top - b.bottom, b.top - a.bottom)
        return max(dx, dy)
    }

    @Suppress("unused")
    private fun forEachPair(block: (Node, Node) -> Unit) {
        val ordered = nodes.values.sortedBy { it.bond.id }
        for (i in ordered.indices) {
            for (j in i + 1 until ordered.size) {
                block(ordered[i], ordered[j])
            }
        }
    }

    /**
     * Paints the bridges. [origin] is subtracted from each node's bounds to bring them into the
     * layer's local frame.
     */
    fun draw(scope: DrawScope, origin: Offset, color: Color) {
        // read the tick so the modifier containing this call invalidates when it changes
        @Suppress("UNUSED_EXPRESSION") tick
        val ordered = nodes.values.sortedBy { it.bond.id }
        for (i in ordered.indices) {
            val a = ordered[i]
            for (j in i + 1 until ordered.size) {
                val b = ordered[j]
                // A pair that appeared after the last step has no link yet and is skipped until
                // step runs.
                val link = links[a.bond.id + "|" + b.bond.id] ?: continue
                val presence = min(a.bond.presence().toFloat(), b.bond.presence().toFloat())
                // follows the spring, scaled by the fainter presence and faded in over FADE_IN
                val amount = link.strength.coerceIn(0f, 1.1f) * presence * smooth(link.strength / FADE_IN)
                if (amount < MIN_DRAW) continue
                val path = neck(
                    a.bounds.translate(-origin), a.bond.radius(a.bounds),
                    b.bounds.translate(-origin), b.bond.radius(b.bounds),
                    amount,
                ) ?: continue
                scope.drawPath(path, color)
            }
        }
    }

    /**
     * Builds the bridge between two rounded rects: horizontal when they are separated more along x
     * than along y, otherwise built on the transposed rects and transposed back.
     */
    private fun neck(a: Rect, ra: Float, b: Rect, rb: Float, strength: Float): Path? {
        val dx = max(a.left - b.right, b.left - a.right)
        val dy = max(a.top - b.bottom, b.top - a.bottom)
        // Horizontal when the x separation is at least the y separation, so overlapping rects
        // count by whichever axis overlaps less.
        if (dx >= dy) return horizontalNeck(a, ra, b, rb, strength)
        val path = horizontalNeck(a.transposed(), ra, b.transposed(), rb, strength) ?: return null
        // The axis swap undoes itself, so applying it once maps the transposed path back to real
        // coordinates.
        path.transform(Transpose)
        return path
    }

    private fun horizontalNeck(a: Rect, ra: Float, b: Rect, rb: Float, strength: Float): Path? {
        // Orders the rects by centre x so that left.right faces right.left; the radii are swapped
        // to match.
        val (left, right) = if (a.center.x <= b.center.x) a to b else b to a
        val (rl, rr) = if (a.center.x <= b.center.x) ra to rb else rb to ra
        val overlap = min(left.bottom, right.bottom) - max(left.top, right.top)
        // without a shared vertical band there is nothing to bridge
        if (overlap <= 0f) return null
        val cy = (max(left.top, right.top) + min(left.bottom, right.bottom)) / 2f
        // With an overlap of 40 and strength 1, half is 18. At strength 0.5 it is 9, and under 1
        // px nothing is drawn.
        val half = overlap / 2f * NECK_FILL * strength.coerceAtMost(1f)
        if (half < 1f) return null
        val top = cy - half
        val bottom = cy + half
        val mid = (left.right + right.left) / 2f
        // The control points sit bow inside each edge, toward cy, so the neck pinches at mid: half
        // 18 gives a bow of 4.5 at full strength.
        val bow = half * WAIST * strength.coerceAtMost(1f)
        return Path().apply {
            // End points are pulled in by the rounded corner so the neck meets the curved outline
            // instead of the bounding box.
            moveTo(left.right - inset(left, rl, top), top)
            quadraticTo(mid, cy - bow, right.left + inset(right, rr, top), top)
            lineTo(right.left + inset(right, rr, bottom), bottom)
            quadraticTo(mid, cy + bow, left.right - inset(left, rl, bottom), bottom)
            close()
        }
    }

    /** How far the rounded corner pulls the side edge in at height [y] (radius clamped to half the height). */
    private fun inset(rect: Rect, radius: Float, y: Float): Float {
        // For a height of 40 and radius 10 at y 18 from the centre, over is 8 and the inset is 10
        // - sqrt(100 - 64) = 4.
        val r = min(radius, (rect.bottom - rect.top) / 2f)
        val dy = abs(y - rect.center.y)
        val over = dy - ((rect.bottom - rect.top) / 2f - r)
        if (over <= 0f) return 0f
        return r - sqrt((r * r - over * over).coerceAtLeast(0f))
    }

    /**
     * Feeds top into the left slot and left into the top slot, which mirrors the rect across the
     * diagonal.
     */
    private fun Rect.transposed() = Rect(top, left, bottom, right)

    companion object {
        /** Swaps the x and y axes when applied with [Path.transform]. */
        private val Transpose = Matrix(
            floatArrayOf(
                0f, 1f, 0f, 0f,
                1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f,
            ),
        )

        // a gap within half a pixel of the last frame's counts as unchanged
        private const val REST_SLOP = 0.5f
        private const val STIFFNESS = 320f
        // About sqrt(STIFFNESS), a damping ratio near 0.5, so strength overshoots its target
        // slightly; draw clamps it at 1.1.
        private const val DAMPING = 17.9f
        private const val NECK_FILL = 0.9f
        private const val WAIST = 0.25f

        // below this the spring counts as settled
        private const val EPSILON = 0.002f

        // step used on the first frame, cap on a single frame's step, and the integration substep
        private const val FALLBACK_DT = 1f / 60f
        private const val MAX_DT = 1f / 30f
        private const val SUBSTEP = 1f / 120f

        // Converts frame-clock nanoseconds to seconds.
        private const val NANOS = 1_000_000_000f

        // bridges weaker than this are not drawn
        private const val MIN_DRAW = 0.02f

        // strength over which a bridge fades in
        private const val FADE_IN = 0.2f

        // a separated pair counts as at rest once its gap has held still this long, after which
        // its target drains away
        private const val REST_S = 0.3f
    }
}

/*
 * Hosts the metaball surface: a composition local can carry an optional LiquidField, and
 * LiquidBridges keeps that field running while composed and paints it behind its content. Each
 * layout pass records the Box's root position, and the draw step reads it, so the field is drawn
 * shifted by where this layer sits.
 */
// The liquid field provided to the current composition, or null when none is.
internal val LocalLiquidField = staticCompositionLocalOf<LiquidField?> { null }

/**
 * The metaball surface. Runs [field] while composed and draws it behind
 * regular content in [color], offset by this layout's position in the root.
 */
@Composable
internal fun LiquidBridges(
    field: LiquidField,
    color: Color = Color.Black,
    modifier: Modifier = Modifier,
) {
    // Keyed on field: passing a different field cancels the old run and starts the new one, and
    // leaving composition cancels it.
    LaunchedEffect(field) { field.run() }
    // Kept as state so a new position redraws; it stays at zero until the first layout pass.
    var origin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInRoot() }
            .drawBehind { field.draw(this, origin, color) }
    )
}
