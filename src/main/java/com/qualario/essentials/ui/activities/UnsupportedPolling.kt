/*
 * Runs a suspending loop with no exit condition, so the caller must launch it in a coroutine scope
 * whose cancellation stops it.
 */
package com.qualario.essentials.ui.activities

import com.qualario.essentials.services.widgets.StackHost
import kotlinx.coroutines.delay

// Refreshes the activity's set of unsupported widgets every second

internal suspend fun pollUnsupported(activity: com.qualario.essentials.ui.activities.WidgetStackConfigureActivity) {
    while (true) {
        activity.unsupported = StackHost.unsupported.toSet()
        delay(1000)
    }
}
