/*
 * Opens an app by its package, through its launcher activity, in a new task (the island's
 * service has no task of its own). Does nothing when the app has no launcher activity.
 */
package com.qualario.essentials.island.plugins

import android.content.Context
import android.content.Intent

fun launchPackage(context: Context, packageName: String) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
    }
}
