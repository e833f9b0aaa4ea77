package com.jallenia.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start, with Robolectric as the app's host: MainActivity as the launcher or a notification
// (-Dopen=<target>) starts it, a few seconds for the page and the update check, then it pauses and
// what the app did is printed. Not a test: run it with -Dtest=Launcher.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("open")?.let { intent.putExtra("open", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(50) {
            Thread.sleep(100)
            looper.idle()
        }
        activity.pause()
        println("page: ${shadowOf(Site.webView).lastLoadedUrl}")
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        for (posted in shadowOf(notifications).allNotifications) {
            println("notification: ${posted.extras.getString(Notification.EXTRA_TITLE)}: ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        activity.stop().destroy()
    }
}
