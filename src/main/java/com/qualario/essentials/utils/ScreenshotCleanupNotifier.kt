/*
 * Posts per-screenshot notifications: a prompt with a thumbnail and Keep and Trash now actions,
 * and a short result notice with Undo. Both use the same tag and take the screenshot id as the
 * notification id, so a result replaces the prompt in place and dismiss clears whichever one is
 * showing. Every action is a broadcast to ScreenshotCleanupActionReceiver that carries the media
 * id and day count, plus the trashed bytes for Undo. requestCode gives each PendingIntent of one
 * screenshot its own slot. Both channels are registered again before every post.
 */
package com.qualario.essentials.utils

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.Size

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.qualario.essentials.R
import com.qualario.essentials.receivers.ScreenshotCleanupActionReceiver

object ScreenshotCleanupNotifier {
    private const val CHANNEL_ID = "screenshot_cleanup"
    private const val RESULT_CHANNEL_ID = "screenshot_cleanup_result"
    private const val GROUP_KEY = "com.qualario.essentials.SCREENSHOT_CLEANUP"
    private const val NOTIFICATION_TAG = "screenshot_cleanup"
    /**
     * One hour, after which an untouched prompt is removed automatically.
     */
    private const val TIMEOUT_MILLIS = 3_600_000L
    /**
     * Five seconds, which keeps the Undo window short.
     */
    private const val RESULT_TIMEOUT_MILLIS = 5_000L

    /** Posts the cleanup prompt for a screenshot with Keep and Trash now actions. */
    fun show(context: Context, mediaId: Long, days: Int) {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant makes the call return
        // quietly without posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Creating a channel whose id already exists does not reset the importance the user chose,
        // so calling this on every post is harmless.
        createChannels(context)

        val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "image/*")
            // The read grant lets the viewer app open the content uri; NEW_TASK is needed because
            // the activity may be started from outside one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val thumbnail = loadThumbnail(context, mediaId)
        val text = context.getString(R.string.screenshot_auto_clean_notification_text)
        // days both picks the plural form and fills the format argument.
        val title = context.resources.getQuantityString(
            R.plurals.screenshot_auto_clean_notification_title, days, days
        )
        // Slot 0 is the tap intent; the action intents below use slots 1 and 2.
        val contentPending = PendingIntent.getActivity(
            context, requestCode(mediaId, 0), viewIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.rounded_screenshot_region_24)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentPending)
            .addAction(R.drawable.rounded_bookmark_24, context.getString(R.string.screenshot_action_keep),
                actionIntent(context, mediaId, "com.qualario.essentials.action.KEEP_SCREENSHOT", 1, days))
            .addAction(R.drawable.rounded_delete_24, context.getString(R.string.screenshot_action_trash_now),
                actionIntent(context, mediaId, "com.qualario.essentials.action.TRASH_SCREENSHOT", 2, days))
            .setSilent(true)
            .setAutoCancel(true)
            .setGroup(GROUP_KEY)
            .setTimeoutAfter(TIMEOUT_MILLIS)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        if (thumbnail != null) {
            builder.setLargeIcon(thumbnail)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(thumbnail).bigLargeIcon(null as Bitmap?))
        }

        // The tag and id pair is the key that showResult and dismiss reuse.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, mediaId.toInt(), builder.build())
    }

    /** Shows the post-action result with a single Undo action. */
    fun showResult(context: Context, mediaId: Long, message: Int, days: Int, trashedBytes: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        createChannels(context)

        // Slot 3 keeps Undo apart from the prompt's Keep and Trash now intents for the same
        // screenshot.
        val undo = actionIntent(
            context, mediaId, "com.qualario.essentials.action.UNDO_SCREENSHOT_ACTION", 3, days
        ) { putExtra("extra_trashed_bytes", trashedBytes) }

        val notification = NotificationCompat.Builder(context, RESULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.rounded_screenshot_region_24)
            .setContentTitle(context.getString(message))
            .addAction(R.drawable.ic_undo, context.getString(R.string.screenshot_action_undo), undo)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RESULT_TIMEOUT_MILLIS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, mediaId.toInt(), notification)
    }

    /** Dismiss the notification for a given media id. */
    fun dismiss(context: Context, mediaId: Long) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG, mediaId.toInt())
    }

    /**
     * The prompt and result channels are separate, so users can silence one without the other.
     */
    private fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!

        // Prompt notifications: a plain low-importance notification per screenshot.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.screenshot_cleanup_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        manager.createNotificationChannel(channel)

        // Post-action result notifications, also low-importance and un-badged.
        val resultChannel = NotificationChannel(
            RESULT_CHANNEL_ID,
            context.getString(R.string.screenshot_cleanup_result_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        manager.createNotificationChannel(resultChannel)
    }

    private fun actionIntent(
        context: Context,
        mediaId: Long,
        action: String,
        slot: Int,
        days: Int,
        extras: Intent.() -> Unit = {}
    ): PendingIntent {
        // The explicit component makes sure only the receiver class gets the broadcast.
        val intent = Intent(context, ScreenshotCleanupActionReceiver::class.java).apply {
            this.action = action
            putExtra("extra_media_id", mediaId)
            putExtra("extra_days", days)
            extras(this)
        }
        // FLAG_UPDATE_CURRENT lets a later post for the same id and slot overwrite the extras of
        // the existing PendingIntent, such as a new days value or byte count.
        return PendingIntent.getBroadcast(
            context, requestCode(mediaId, slot), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The multiplier 4 leaves room for slots 0 to 3: id 10 gives 40 to 43, and id 11 starts at 44,
     * so the request codes never collide.
     */
    private fun requestCode(mediaId: Long, slot: Int): Int = (mediaId * 4 + slot).toInt()

    private fun loadThumbnail(context: Context, mediaId: Long): Bitmap? {
        // ContentResolver.loadThumbnail needs API 29; older devices get a prompt without a
        // picture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
        // Any failure, such as a deleted file, becomes null and the prompt is posted without a
        // thumbnail.
        return runCatching { context.contentResolver.loadThumbnail(contentUri, Size(720, 720), null) }.getOrNull()
    }
}
