package com.jallenia.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri

// What the app shows outside the view: one notification per site channel, and the update
// notifications, which share an id so that each replaces the last.
object Notifications {
    private const val MESSAGE = 1
    private const val UPDATE = 2

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)

    // Channels must exist before posting on them; creating an existing one again changes nothing.
    internal fun builder(context: Context, channel: NotificationChannel): Notification.Builder {
        manager(context).createNotificationChannel(channel)
        return Notification.Builder(context, channel.id).setSmallIcon(R.drawable.ic_notification)
    }

    // Opens MainActivity at target (a path on the site), or as it stands for null. The target
    // picks the request code, so that the intents of different channels don't overwrite one
    // another's extra.
    internal fun open(context: Context, target: String?): PendingIntent = PendingIntent.getActivity(
        context, target.hashCode(), Intent(context, MainActivity::class.java).putExtra("open", target),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun message(context: Context, data: Map<String, String>) {
        val channel = data["channel"]
        val messages = NotificationChannel("messages", context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH)
        messages.setSound(
            Uri.parse("android.resource://${context.packageName}/${R.raw.message1}"),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
        )
        val notification = builder(context, messages)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setContentIntent(open(context, channel))
            .setAutoCancel(true)
            .build()
        // Tagged with the channel: a newer message replaces the channel's last one, and read
        // clears it.
        manager(context).notify(channel, MESSAGE, notification)
    }

    fun clear(context: Context, channel: String) = manager(context).cancel(channel, MESSAGE)

    fun updateReady(context: Context, install: PendingIntent) =
        update(context, R.string.update_title, context.getString(R.string.update_body), install)

    fun updateFailed(context: Context) =
        update(context, R.string.update_failed_title, context.getString(R.string.update_failed_body), null)

    fun updated(context: Context, version: String, automatic: Boolean) = update(
        context, R.string.updated_title,
        context.getString(if (automatic) R.string.updated_automatically else R.string.updated_by_you, version), null,
    )

    private fun update(context: Context, title: Int, text: String, action: PendingIntent?) {
        val updates = NotificationChannel("updates", context.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT)
        val notification = builder(context, updates)
            .setContentTitle(context.getString(title))
            .setContentText(text)
            .setContentIntent(action)
            .setAutoCancel(true)
            .build()
        manager(context).notify(UPDATE, notification)
    }
}
