/*
 * Delegates loading the cached GitHub user to the activity's auth view model.
 */
package com.qualario.essentials

import android.content.Context

fun loadCachedGitHubUser(activity: MainActivity, context: Context) {
    activity.gitHubAuthViewModel.loadCachedUser(context)
}
