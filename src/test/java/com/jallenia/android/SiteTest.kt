package com.jallenia.android

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SiteTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val view: WebView = Site.webView!!

    @After
    fun close() {
        activity.pause().stop().destroy()
    }

    // What the page gets back for a message, through Site's Bridge as WebView hands it over.
    private fun post(data: String?, origin: String = Site.url): List<String> {
        val replies = mutableListOf<String>()
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += message }
            override fun postMessage(message: ByteArray) = error("no binary replies")
        }
        val bridge = Class.forName("com.jallenia.android.Site\$Bridge").getDeclaredField("INSTANCE")
            .apply { isAccessible = true }.get(null) as WebViewCompat.WebMessageListener
        bridge.onPostMessage(view, WebMessageCompat(data), Uri.parse(origin), true, proxy)
        return replies
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun opened() = shadowOf(app).nextStartedActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun clientInfoAnswersOnlyTheSitesValidMessages() {
        val reply = org.json.JSONObject(post("""{"id":7,"type":"client-info"}""").single())
        assertEquals(7, reply.getInt("id"))
        val lines = reply.getJSONArray("value")
        assertTrue(lines.getString(0).startsWith("Host 1.0.2"))
        assertTrue(lines.getString(1).startsWith("Android "))

        assertEquals(listOf<String>(), post("""{"id":7,"type":"client-info"}""", "https://elsewhere.example"))
        assertEquals(listOf<String>(), post("{not json"))
        assertEquals(listOf<String>(), post("""{"id":7,"type":"unknown"}"""))
    }

    @Test
    fun pushTokenIsNullWithoutFirebase() {
        assertEquals(listOf("""{"id":3,"value":null}"""), post("""{"id":3,"type":"push-token"}"""))
    }

    @Test
    fun newPushTokenAsksThePageToRegisterAgain() {
        Robolectric.setupService(PushService::class.java).onNewToken("token")
        idle()
        assertEquals("window.jalleniaAndroid && window.jalleniaAndroid._registerPush()", shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun callRunsInTheForegroundUntilItEnds() {
        post("""{"type":"call","name":"Ada"}""")
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, CallService::class.java), started.component)
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        assertTrue(CallService.running)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Call in progress", notification.extras.getString("android.title"))
        assertEquals("With Ada", notification.extras.getString("android.text"))
        assertEquals("Hang up", notification.actions.single().title)

        // The action asks the page to hang up.
        service.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        idle()
        assertEquals("window.jalleniaAndroid && window.jalleniaAndroid._disconnect()", shadowOf(view).lastEvaluatedJavascript)

        post("""{"type":"call-ended"}""")
        assertEquals(ComponentName(app, CallService::class.java), shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertFalse(CallService.running)
    }

    @Test
    fun offSiteLinksAndPopupsGoToTheSystem() {
        val client = shadowOf(view).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/a")))
        assertEquals(Intent.ACTION_VIEW, opened().action)
        assertFalse(client.shouldOverrideUrlLoading(view, request("${Site.url}/chat/b")))
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/frame", mainFrame = false)))
        assertNull(opened())

        val transport = view.WebViewTransport()
        shadowOf(view).webChromeClient.onCreateWindow(view, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        popupClient.onPageStarted(popup, "about:blank", null)
        assertNull(opened())
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://elsewhere.example/b")))
        assertEquals(Uri.parse("https://elsewhere.example/b"), opened().data)
        // Only the popup's first real URL is routed.
        popupClient.onPageStarted(popup, "https://elsewhere.example/c", null)
        assertNull(opened())
    }

    @Test
    fun httpDownloadsGoToDownloadManagerWithCookies() {
        val link = "${Site.url}/files/a.pdf"
        CookieManager.getInstance().setCookie(link, "session=1")
        val listener = shadowOf(view).downloadListener
        listener.onDownloadStart("data:text/plain,x", "agent", null, "text/plain", 1)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(0, downloads.requestCount)

        listener.onDownloadStart(link, "agent", null, "application/pdf", 1)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("agent", headers["User-Agent"])
        assertEquals("session=1", headers["Cookie"])
    }

    @Test
    fun deadRendererDropsTheViewEndsTheCallAndRecreates() {
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(shadowOf(view).webViewClient.onRenderProcessGone(view, detail))
        assertNull(Site.webView)
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertEquals(ComponentName(app, CallService::class.java), shadowOf(app).nextStoppedService.component)
        val dead = activity.get()
        idle()
        assertNotSame(dead, activity.get())
        assertNotNull(Site.webView)
    }
}
