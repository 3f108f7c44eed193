/*
 * What a tap on the search bar widget's now-playing card does: it opens the player that plays the
 * music, through the media session's own activity when it has one, else the player app's launcher
 * entry. With no music playing (or no notification access to see it) it opens the search-results
 * screen, as the other styles do.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.qualario.essentials.ui.activities.PixelSearchResultsActivity
import com.qualario.essentials.utils.media.MusicSessionUtil

class MusicClickActionCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val session = MusicSessionUtil.playingMusicSession(context)
        val sessionActivity = session?.sessionActivity
        if (sessionActivity != null && runCatching { sessionActivity.send() }.isSuccess) return
        val intent = session?.let { context.packageManager.getLaunchIntentForPackage(it.packageName) }
            ?: Intent(context, PixelSearchResultsActivity::class.java)
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
