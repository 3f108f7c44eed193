/*
 * The island's call item, fed by the call notification of the phone app (category call, with the
 * CallStyle extras: the caller, the call type and the answer, decline and hang-up intents). A
 * ringing call opens the call card and keeps it open, with Decline and Answer; an ongoing call
 * shows its running time, with mute and speaker toggles acting on the audio route and End. The
 * buttons send the notification's own intents; the item goes when the notification does.
 */
package com.qualario.essentials.island.plugins.call

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.text.format.DateUtils
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.sendPendingIntent
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.essentials.services.NotificationListener

/**
 * Mechanics: the notification listener hands each post to onPosted, which rebuilds the Call and
 * calls render; render publishes an IslandItem, or null, and the tick keeps re-rendering while a
 * call is ongoing.
 */
class CallPlugin : BaseIslandPlugin() {

    override val id = KEY

    /** The call on show, as its notification tells it. */
    private data class Call(
        val key: String,
        val packageName: String,
        val caller: String,
        val number: String?,
        val photo: Bitmap?,
        val ringing: Boolean,
        val since: Long,
        val answer: PendingIntent?,
        val decline: PendingIntent?,
        val hangUp: PendingIntent?,
        val contentIntent: PendingIntent?
    )

    /**
     * The single call on show; null means no item is published. Each call notification replaces it
     * whole, so a newer call's notification takes over from an older one.
     */
    private var call: Call? = null
    /**
     * Resolved on first use, which is buttons() for an ongoing call, so a ringing call never reads
     * it.
     */
    private val audio by lazy { context.getSystemService(AudioManager::class.java)!! }

    private val listener = object : NotificationListener.NotificationAlertListener {
        override fun onNotificationAlertPosted(alert: ActiveNotificationAlert) = onPosted(alert)
        override fun onNotificationAlertRemoved(key: String) {
            // Only the removal of the notification now on show clears the item; removals of any
            // other key, including an older call's, are ignored.
            if (call?.key != key) return
            call = null
            render()
        }
    }

    /** Re-draws the running time of an ongoing call every second. */
    private val tick = object : Runnable {
        override fun run() {
            val c = ctx ?: return
            // The null-safe test stops the loop both when there is no call (null != false) and
            // while the call rings, so only an ongoing call keeps re-posting.
            if (call?.ringing != false) return
            render()
            c.mainHandler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Nothing is published until a call notification is posted.
     */
    override fun onStart() = NotificationListener.addNotificationAlertListener(listener)

    override fun onStop() {
        NotificationListener.removeNotificationAlertListener(listener)
        // Dropping the pending tick keeps it from re-rendering after stop.
        ctx?.mainHandler?.removeCallbacks(tick)
        call = null
    }

    override fun refresh() = render()

    private fun onPosted(alert: ActiveNotificationAlert) {
        val c = ctx ?: return
        // The alert carries only the key; the full notification is looked up, and the post is
        // dropped if it is already gone.
        val sbn = NotificationListener.getNotification(alert.key) ?: return
        val n = sbn.notification
        // Other notifications are ignored and leave any call on show untouched.
        if (n.category != Notification.CATEGORY_CALL) return
        val extras = n.extras
        val person = extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)
        // Without the extra, an ongoing notification with no full-screen intent counts as ongoing;
        // anything else counts as incoming, e.g. an ongoing one that still has a full-screen
        // intent.
        val type = extras.getInt(
            Notification.EXTRA_CALL_TYPE,
            if (sbn.isOngoing && n.fullScreenIntent == null) Notification.CallStyle.CALL_TYPE_ONGOING
            else Notification.CallStyle.CALL_TYPE_INCOMING
        )
        // Kept so the ringing-to-ongoing change can be told from a repeat post of an ongoing call.
        val before = call
        // The caller falls back to the alert title; the number is taken only from a "tel:" URI;
        // the photo only when the large icon loads as a bitmap. Any type but ongoing, screening
        // included, counts as ringing, and the notification's when is the call's start.
        val next = Call(
            key = alert.key,
            packageName = alert.packageName,
            caller = person?.name?.toString() ?: alert.title,
            number = person?.uri?.takeIf { it.startsWith("tel:") }?.removePrefix("tel:"),
            photo = (n.getLargeIcon()?.loadDrawable(context) as? BitmapDrawable)?.bitmap,
            ringing = type != Notification.CallStyle.CALL_TYPE_ONGOING,
            since = n.`when`,
            answer = extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java),
            decline = extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java),
            hangUp = extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java),
            contentIntent = n.contentIntent
        )
        call = next
        render()
        // A ringing call asks for a sticky expand on every post. An ongoing call starts the tick
        // and peeks only when before was null or ringing; later posts of the same ongoing call
        // just re-render.
        when {
            next.ringing -> c.request(PluginRequest.Expand(KEY, sticky = true))
            before?.ringing != false -> {
                // Removing first ensures only one tick loop runs.
                c.mainHandler.removeCallbacks(tick)
                c.mainHandler.postDelayed(tick, 1_000L)
                c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
            }
        }
    }

    /**
     * Elapsed seconds since the call's start, floored at zero so a start in the future shows
     * 00:00; 75 s gives "01:15".
     */
    private fun status(call: Call): String =
        if (call.ringing) context.getString(R.string.island_call_incoming)
        else DateUtils.formatElapsedTime(((System.currentTimeMillis() - call.since) / 1_000L).coerceAtLeast(0L))

    /**
     * Ringing: Decline then Answer, each only when its intent exists, so the list can be empty.
     * Ongoing: mute and speaker always, then End using the hang-up intent or, failing it, decline.
     * Intent clicks return null; toggles return the state read back from AudioManager.
     */
    private fun buttons(call: Call): List<CallButtonSpec> = if (call.ringing) listOfNotNull(
        call.decline?.let { pi ->
            CallButtonSpec(
                key = "decline", onClick = { sendPendingIntent(context, pi); null },
                style = CallButtonStyle.End, icon = R.drawable.rounded_call_24,
                label = context.getString(R.string.island_call_decline)
            )
        },
        call.answer?.let { pi ->
            CallButtonSpec(
                key = "answer", onClick = { sendPendingIntent(context, pi); null },
                style = CallButtonStyle.Answer, icon = R.drawable.rounded_call_24,
                label = context.getString(R.string.island_call_answer)
            )
        }
    ) else listOfNotNull(
        CallButtonSpec(
            key = "mute", initialOn = audio.isMicrophoneMute,
            onClick = { audio.isMicrophoneMute = !audio.isMicrophoneMute; audio.isMicrophoneMute },
            icon = R.drawable.rounded_mic_24, label = context.getString(R.string.island_call_mute)
        ),
        @Suppress("DEPRECATION")
        CallButtonSpec(
            key = "speaker", initialOn = audio.isSpeakerphoneOn,
            onClick = { audio.isSpeakerphoneOn = !audio.isSpeakerphoneOn; audio.isSpeakerphoneOn },
            icon = R.drawable.rounded_volume_up_24, label = context.getString(R.string.island_call_speaker)
        ),
        (call.hangUp ?: call.decline)?.let { pi ->
            CallButtonSpec(
                key = "end", onClick = { sendPendingIntent(context, pi); null },
                style = CallButtonStyle.End, icon = R.drawable.rounded_call_24,
                label = context.getString(R.string.island_call_end)
            )
        }
    )

    private fun render() {
        // Copied to a local so the null check smart-casts it.
        val call = call
        if (ctx == null || call == null) {
            publish(null)
            return
        }
        // Computed once per render, so the card shows a snapshot that the tick refreshes each
        // second.
        val status = status(call)
        val buttons = buttons(call)
        // The time cell is left out while ringing, and a ringing call cannot be dismissed.
        publish(
            IslandItem(
                key = KEY,
                priority = 10,
                compact = listOfNotNull(
                    CompactCell("call.icon") { IslandIcon(R.drawable.rounded_call_24, CALL_GREEN, 18.dp) },
                    if (call.ringing) null else CompactCell("call.time") { RollingText(status) }
                ),
                line = LineContent(
                    icon = { IslandIcon(R.drawable.rounded_call_24, CALL_GREEN) },
                    start = call.caller,
                    end = status
                ),
                expanded = ExpandedContent { scope ->
                    CallExpanded(
                        caller = call.caller,
                        number = call.number,
                        photo = call.photo,
                        ringing = call.ringing,
                        status = status,
                        buttons = buttons,
                        scope = scope,
                    )
                },
                dismissible = !call.ringing,
                onOpen = { sendPendingIntent(context, call.contentIntent) },
                packageName = call.packageName
            )
        )
    }

    companion object {
        const val KEY = "call"
        private val CALL_GREEN = Color(0xFF66BB6A)
    }
}
