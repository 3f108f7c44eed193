package com.qualario.essentials.island.ui

/**
 * Suspending identity that returns the shifting flag unchanged.
 */
suspend fun queueExitPassThrough(shifting: Boolean): Boolean = shifting
