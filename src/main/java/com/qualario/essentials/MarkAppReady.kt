/*
 * Waits 100 milliseconds, then flags the activity as ready.
 */
package com.qualario.essentials

import kotlinx.coroutines.delay

suspend fun markAppReady(activity: MainActivity) {
    delay(100)
    activity.isAppReady = true
}
