/*
 * Decides on each navigation tick whether to expand, peek or do nothing. It combines a one-shot
 * expansion as a maneuver approaches with per-turn alerts that are deduplicated and spaced by a
 * cooldown. decide reads and updates the three state fields on every call, so ticks must arrive in
 * order, and reset clears them for a new session.
 */
package com.qualario.essentials.island.plugins.navigation

import java.util.LinkedHashSet

/**
 * Turn-trigger decision engine. A pure, deterministic state machine with no Android
 * dependencies. [decide] is called on every navigation tick.
 *
 * [threshold] is the distance (meters) at which navigation expands as a turn approaches.
 * [meters] is the distance to the next maneuver, or null when it is unknown; without a distance
 * no approaching expansion happens, but the turn can still be announced.
 */
class NavigationTrigger {

    enum class Action { None, Expand, Peek }

    companion object {
        /**
         * Gates only per-turn alerts. Approach expansions ignore the cooldown but still restart
         * it, because every non-None action stamps lastSurfacedAt.
         */
        const val COOLDOWN_MS = 30_000L
        // Max retained turn instructions; bounds memory on long sessions.
        private const val MAX_SURFACED = 50
        // Re-arm a turn once the maneuver recedes past this multiple of threshold.
        const val REARM_FACTOR = 1.5
    }

    private val expandedFor = HashSet<String>()   // Approaching-expand fired this episode
    private val surfaced = LinkedHashSet<String>()  // instructions surfaced (insertion-ordered, oldest evicted)
    private var lastSurfacedAt = 0L

    fun reset() { expandedFor.clear(); surfaced.clear(); lastSurfacedAt = 0L }

    fun decide(
        instruction: String,
        turned: Boolean,
        meters: Double?,
        threshold: Int,
        onNew: String,      // "peek" | "expand"
        canPeek: Boolean,
        canExpand: Boolean,
        now: Long
    ): Action {
        // Re-arm this instruction's one-shot alerts once it has receded well past the threshold, so
        // a repeated turn during a long approach re-alerts.
        if (meters != null && meters > threshold * REARM_FACTOR) {
            // For example, a threshold of 200 puts the re-arm line at 300 m. A reading of 350
            // clears this instruction from both sets, while 250 does not.
            expandedFor.remove(instruction)
            surfaced.remove(instruction)
        }
        // Approaching fires at most once per maneuver episode.
        val approaching = threshold > 0 && meters != null && meters <= threshold && instruction !in expandedFor
        // A maneuver close enough that the per-turn peek/expand should NOT fire.
        val expandingSoon = threshold > 0 && meters != null && meters <= threshold * REARM_FACTOR
        // Turn alerts are blocked inside the expandingSoon band. At 250 m with a threshold of 200
        // nothing fires, and at 150 m with canExpand false the result is None.
        val turn = turned && instruction !in surfaced &&
            !expandingSoon &&
            now - lastSurfacedAt >= COOLDOWN_MS
        val action = when {
            approaching && canExpand -> { expandedFor += instruction; Action.Expand }
            !turn -> Action.None
            onNew == "expand" && canExpand -> Action.Expand
            onNew == "peek" && canPeek -> Action.Peek
            else -> Action.None
        }
        if (action != Action.None) {
            surfaced += instruction
            // Evicts the earliest-inserted instruction, which can then surface again.
            if (surfaced.size > MAX_SURFACED) surfaced.remove(surfaced.first())
            lastSurfacedAt = now
        }
        return action
    }
}
