/*
 * A scheduled action that can still be called off.
 */
package com.qualario.essentials.island.state

fun interface Cancellable {
    fun cancel()
}
