/*
 * Lets IslandActions be passed wherever a plain no-argument callback is expected.
 */
package com.qualario.essentials.island.ui

/** Forwards to [IslandActions.onInteraction]. */
internal class IslandInteractionCallback(private val actions: IslandActions) : () -> Unit {
    override fun invoke() = actions.onInteraction()
}
