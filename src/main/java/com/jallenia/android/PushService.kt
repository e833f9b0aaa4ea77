package com.jallenia.android

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// FCM entry point. The site sends (channel, type) pairs: Site.isViewing
// decides between posting a notification and staying quiet while the
// user reads; {type: read} clears.
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token is not sent from here: the page re-registers and fetches it through
        // Push.token. Nothing happens while no view exists.
        Site.refreshPush()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Payloads without a channel are ignored, as are unknown types.
        val channel = message.data["channel"] ?: return
        when (message.data["type"]) {
            "message" -> if (!Site.isViewing(channel)) Notifications.message(this, message.data)
            "read" -> Notifications.clear(this, channel)
        }
    }
}
