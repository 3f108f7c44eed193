/*
 * Unfreezes an app if it is frozen and then opens its launcher activity; an app with no launch
 * intent is skipped without error.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import android.content.Intent
import com.qualario.essentials.utils.FreezeManager
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.launchAndUnfreezeApp(context: Context, packageName: String) {
    val isFrozen = FreezeManager.isAppFrozen(context, packageName)
    if (isFrozen) {
        FreezeManager.unfreezeApp(context, packageName)
        // Waits 100 ms after unfreezing before the launch intent is looked up.
        delay(100)
    }
    val intent = context.packageManager.getLaunchIntentForPackage(packageName)
    if (intent != null) {
        // Starting an activity from a context that is not an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
