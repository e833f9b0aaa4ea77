package com.jallenia.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val kept = File(app.cacheDir, "updates")
    private val apk = "new app".toByteArray()
    private val requested = mutableListOf<String>()

    // The site's part in an update, on the port that site.url names.
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", Uri.parse(Site.url).port), 0)

    @After
    fun close() {
        site.stop(0)
        // Robolectric keeps this one across tests.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    private fun serve(versionCode: Int, sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        site.createContext("/download/update/") { exchange ->
            requested += exchange.requestURI.path
            val body = if (exchange.requestURI.path.endsWith(".json")) {
                """{"versionCode":$versionCode,"file":"app-4.apk","sha256":"${sha256.uppercase()}"}""".toByteArray()
            } else apk
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        site.start()
    }

    // Runs a check to its end, and what it posts to the main thread.
    private fun check() {
        Updater.check(app)
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("updater") }.forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()
        // A silent install runs on "updater-install"; the main looper is not idled again, so the
        // tests see the session before its result is delivered.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("updater") }.forEach { it.join() }
    }

    @Test
    fun aNewerVersionIsFetchedVerifiedAndOffered() {
        forgetFileRoots()
        serve(versionCode = 4)
        check()
        assertEquals(listOf("/download/update/android.json", "/download/update/app-4.apk"), requested)
        assertEquals("new app", File(kept, "app-4.apk").readText())
        val offer = shown.getNotification(2)
        assertEquals("Update ready", offer.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("content://com.jallenia.android.files/updates/app-4.apk", shadowOf(offer.contentIntent).savedIntent.data.toString())
    }

    @Test
    fun aDownloadThatDoesNotMatchItsHashIsDiscarded() {
        serve(versionCode = 4, sha256 = "00".repeat(32))
        check()
        assertEquals(2, requested.size)
        assertEquals(listOf<String>(), kept.list()!!.toList())
        assertEquals(0, shown.allNotifications.size)
    }

    @Test
    fun nothingIsDownloadedWithoutANewerVersion() {
        File(kept, "app-3.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        serve(versionCode = 3)
        check()
        assertEquals(listOf("/download/update/android.json"), requested)
        assertFalse(kept.exists())
    }

    @Test
    fun aSilentInstallReportsBackToUpdateReceiver() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        serve(versionCode = 4)
        check()
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        assertEquals(0, shown.allNotifications.size)

        // The result reaches UpdateReceiver; the install then replaces the package.
        shadowOf(installer).setSessionFails(session.sessionId)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Update failed", shown.getNotification(2).extras.getString(Notification.EXTRA_TITLE))
        UpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("Version 1.0.2 was installed automatically.", shown.getNotification(2).extras.getString(Notification.EXTRA_TEXT))
    }
}
