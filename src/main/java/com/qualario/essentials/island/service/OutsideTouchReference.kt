/*
 * Wraps a coordinator as a no-argument callback that calls its onOutsideTouch.
 */
package com.qualario.essentials.island.service

import kotlin.jvm.internal.FunctionReferenceImpl

private class OutsideTouchReference(coordinator: IslandCoordinator) :
    FunctionReferenceImpl(0, coordinator, IslandCoordinator::class.java, "onOutsideTouch", "onOutsideTouch()V", 0),
    () -> Unit {
    /**
     * Casts the receiver held by the base class back to the coordinator.
     */
    override fun invoke() {
        (receiver as IslandCoordinator).onOutsideTouch()
    }
}
