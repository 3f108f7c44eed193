/*
 * Wraps a coordinator as a no-argument callback that calls its onOutsideTouch.
 */
package com.qualario.essentials.island.service


internal class OutsideTouchReference(private val coordinator: IslandCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.onOutsideTouch()
    }
}
