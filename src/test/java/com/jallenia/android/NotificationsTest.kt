package com.jallenia.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val push = Robolectric.setupService(PushService::class.java)

    private fun message(type: String) = RemoteMessage.Builder("app")
        .setData(mapOf("channel" to "/chat/general", "type" to type, "title" to "Ada", "body" to "hello")).build()

    private fun Notification.text() = extras.getString(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT)

    @Test
    fun aMessageIsShownOnItsChannelUntilRead() {
        push.onMessageReceived(message("message"))
        val notification = shown.getNotification("/chat/general", 1)
        assertEquals("Ada: hello", notification.text())
        assertEquals("/chat/general", shadowOf(notification.contentIntent).savedIntent.getStringExtra("open"))
        assertEquals("android.resource://com.jallenia.android/${R.raw.message1}",
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).sound.toString())

        push.onMessageReceived(message("read"))
        assertEquals(0, shown.allNotifications.size)
    }

    @Test
    fun aMessageIsNotShownWhileThePageShowsItsChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = shadowOf(Site.webView)
        val receiving = thread { push.onMessageReceived(message("message")) }
        // isViewing waits for the page's answer, which comes through the main looper. The thread
        // posts in real time, so the wait sleeps rather than moving the looper's clock.
        while (view.lastEvaluatedJavascriptCallback == null && receiving.isAlive) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("!!(window.jalleniaAndroid && window.jalleniaAndroid._viewing(${JSONObject.quote("/chat/general")}))", view.lastEvaluatedJavascript)
        view.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        receiving.join()
        assertEquals(0, shown.allNotifications.size)
        activity.pause().stop().destroy()
    }

    @Test
    fun updateResultsAreReported() {
        forgetFileRoots()
        val kept = File(app.cacheDir, "updates/app-4.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val receiver = UpdateReceiver()
        val installed = Intent(UpdateReceiver.ACTION_INSTALLED)

        receiver.onReceive(app, installed.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        val offer = shown.getNotification(2)
        assertEquals("Update ready: Tap to install the new version.", offer.text())
        assertEquals("content://com.jallenia.android.files/updates/app-4.apk", shadowOf(offer.contentIntent).savedIntent.data.toString())

        receiver.onReceive(app, installed.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        assertEquals("Update failed: The new version could not be installed.", shown.getNotification(2).text())

        receiver.onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("App updated: Version 1.0.2 was installed by you.", shown.getNotification(2).text())
        assertEquals(1, shown.allNotifications.size)
        assertFalse(kept.exists())
    }
}

// FileProvider keeps the first cache folder it saw in a static; Robolectric gives each test another.
internal fun forgetFileRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
