/*
 * Abstracts delayed execution so callers can schedule and cancel timed actions.
 */
package com.qualario.essentials.island.state

/** Runs [action] after [delayMs]; the returned [Cancellable] can cancel it. */
interface DelayScheduler {
    fun schedule(delayMs: Long, action: () -> Unit): Cancellable
}
