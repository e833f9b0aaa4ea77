package com.jallenia.android

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The whole "host": one WebView and the jalleniaAndroid bridge that
// talks to the site's page:
//
//   web -> app  postMessage { id, type, ...data }, JSON.stringify'd
//   app -> web  postMessage { id, value } (null value = refuse / failed)
object Site {
    // The JVM property site.url, set only where a run must not reach the real site, takes its place.
    val url = (System.getProperty("site.url") ?: BuildConfig.SITE_URL).trimEnd('/')

    // scheme://authority of url.
    private val origin: String = Uri.parse(url).let { "${it.scheme}://${it.authority}" }

    /**
     * WebView may only be used on the main thread. Push and service callbacks reach it through
     * posts to this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    // One view for the process, wrapped in a ContextWrapper so it can
    // outlive the Activity (configuration changes, process kept alive
    // for the background call) without pointing at a dead one.
    var webView: WebView? = null
        private set

    private var activity: MainActivity? = null
    private var context: MutableContextWrapper? = null

    // Asks the page whether the channel is on screen; waits up to two
    // seconds on the main thread's answer.
    fun isViewing(channel: String): Boolean {
        // Nothing is on screen, so the page is not asked.
        if (!resumed) return false
        val latch = CountDownLatch(1)
        var viewing = false
        // This runs on the main thread while the caller waits. Called on the main thread itself,
        // it only runs after the two-second timeout, so the answer is false.
        main.post {
            val view = webView
            // resumed may have changed before the post ran. Counting down here ends the wait
            // early.
            if (view == null || !resumed) return@post latch.countDown()
            view.evaluateJavascript(
                "!!(window.jalleniaAndroid && window.jalleniaAndroid._viewing(${JSONObject.quote(channel)}))"
            ) {
                // The result comes back as JSON, so only the literal true counts. A page without
                // the bridge yields false.
                viewing = it == "true"
                latch.countDown()
            }
        }
        // On timeout viewing stays false, so a slow page gets a notification rather than silence.
        latch.await(2, TimeUnit.SECONDS)
        return viewing
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    @Volatile
    var resumed = false

    // Called by MainActivity: hands over the persistent view (creating it
    // on first use) and opens `open`, resolved against the origin. A new
    // view without a site target starts at /chat/.
    fun attach(activity: MainActivity, open: String?): WebView {
        this.activity = activity
        val existing = webView
        if (existing != null) {
            // Repoints view.context at the live Activity, away from the application context set in
            // detach.
            context?.baseContext = activity
            (existing.parent as? ViewGroup)?.removeView(existing)
            // A kept view keeps its page. Only an explicit target navigates it.
            if (open != null) this.open(open)
            return existing
        }
        val view = create(activity)
        // Off-site targets are ignored on first load, and the view starts at /chat/.
        val target = if (open != null && isSite(Uri.parse(absolute(open)))) open else "/chat/"
        view.loadUrl(absolute(target))
        return view
    }

    // Inverse of attach. The view is kept across configuration changes
    // and while a call runs; otherwise it is destroyed.
    fun detach(activity: MainActivity) {
        // A stale Activity finishing after its replacement attached must not detach the new one.
        if (this.activity !== activity) return
        this.activity = null
        resumed = false
        val view = webView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        // The kept view must not hold the finished Activity.
        context?.baseContext = activity.applicationContext
        // Kept for a configuration change or a running call. The next attach reuses it.
        if (activity.isChangingConfigurations || CallService.running) return
        webView = null
        view.destroy()
    }

    private fun create(activity: MainActivity): WebView {
        WebView.setWebContentsDebuggingEnabled(false)

        val wrapper = MutableContextWrapper(activity)
        context = wrapper
        val view = WebView(wrapper)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            userAgentString = "$userAgentString JalleniaAndroid/${BuildConfig.VERSION_NAME}"
        }
        // false: the renderer stays important even while the view is not visible, such as during a
        // background call.
        view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)

        view.webViewClient = Client
        view.webChromeClient = Chrome
        view.setDownloadListener { dl, ua, disposition, mime, _ ->
            download(view.context, dl, ua, disposition, mime)
        }

        // Without this feature the page gets no port and no bridge messages arrive. Both
        // registrations are limited to origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(view, "jalleniaAndroidPort", setOf(origin), Bridge)
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            val script = activity.assets.open("bridge.js").bufferedReader().use { it.readText() }
            WebViewCompat.addDocumentStartJavaScript(view, script, setOf(origin))
        }

        webView = view
        return view
    }

    // ── Bridge ─────────────────────────────────────────────────────────

    private fun clientInfo(): List<String> = listOf(
        "Host ${BuildConfig.VERSION_NAME} ${Build.SUPPORTED_ABIS.firstOrNull().orEmpty()}",
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) ${Build.MANUFACTURER} ${Build.MODEL}",
    )

    private object Bridge : WebViewCompat.WebMessageListener {
        override fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        ) {
            // Messages from any other origin are dropped.
            if (!isSite(sourceOrigin)) return
            val msg = try {
                // Null data or invalid JSON is dropped without a reply. Unknown types, call and
                // call-ended never reply either.
                JSONObject(message.data ?: return)
            } catch (_: JSONException) {
                return
            }
            // view.context may be repointed or its Activity gone, so the application context is
            // passed on.
            val context = view.context.applicationContext
            when (msg.optString("type")) {
                "client-info" -> reply(replyProxy, msg, JSONArray(clientInfo()))
                "push-token" -> Push.token(context) { reply(replyProxy, msg, it) }
                "call" -> CallService.start(context, msg.optString("name"))
                "call-ended" -> CallService.stop(context)
            }
        }

        private fun reply(proxy: JavaScriptReplyProxy, msg: JSONObject, value: Any?) {
            // A missing id answers as 0. A null value becomes JSON null, e.g.
            // {"id":0,"value":null}, which the page reads as refused or failed.
            proxy.postMessage(JSONObject().put("id", msg.optInt("id")).put("value", value ?: JSONObject.NULL).toString())
        }
    }

    // ── Browser wiring ─────────────────────────────────────────────────

    fun isSite(uri: Uri?) =
        uri != null && uri.scheme != null && "${uri.scheme}://${uri.authority}".equals(origin, ignoreCase = true)

    // A channel target names a path on the host; site links arrive and
    // leave as absolute URLs.
    private fun absolute(where: String) = if (where.startsWith("/")) "$url$where" else where

    // Top-frame navigations off the site are handed to the system.
    private object Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframes and site pages load in place. Only main-frame navigation off the site
            // leaves the view.
            if (!request.isForMainFrame || isSite(request.url)) return false
            openOutside(view.context, request.url)
            return true
        }

        // The renderer died: drop the view, end any call and recreate the
        // Activity instead of letting the app crash.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.w("Site", "page gone, crashed=${detail.didCrash()}")
            // webView is cleared only if this is still the current view. Once cleared, the next
            // attach creates a fresh one.
            val dying = view === webView
            (view.parent as? ViewGroup)?.removeView(view)
            if (dying) webView = null
            view.destroy()
            // The page that ran the call is gone, so the call ends with it.
            CallService.stop(view.context.applicationContext)
            activity?.recreate()
            // true reports the loss as handled, so the app process is not killed.
            return true
        }
    }

    // New windows get a throwaway view: its first real navigation is
    // routed through openLink and the view is destroyed. about:blank is
    // skipped.
    private object Chrome : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            // With no Activity the request is denied rather than left pending.
            activity?.permissionRequest(request) ?: request.deny()
        }

        // <input type=file>: the Activity picks; without one it is declined.
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            val activity = activity ?: return false
            return activity.chooseFiles(callback, params)
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val popup = WebView(view.context)
            popup.webViewClient = object : WebViewClient() {
                private var done = false

                private fun go(v: WebView, uri: Uri) {
                    // about:blank is the popup's first page. done limits routing to the first real
                    // URL, whichever callback sees it first.
                    if (done || uri.toString() == "about:blank") return
                    done = true
                    openLink(v.context, uri)
                    // Destroyed on a later loop turn, not inside its own client callback.
                    main.post { v.destroy() }
                }

                // Always true: the popup itself never loads a page.
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest) =
                    go(v, request.url).let { true }

                // Loads that start without passing shouldOverrideUrlLoading
                // are routed the same way.
                override fun onPageStarted(v: WebView, link: String?, favicon: Bitmap?) {
                    link?.let { go(v, Uri.parse(it)) }
                }

                // A popup's dead renderer only takes the popup with it.
                override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                    v.destroy()
                    return true
                }
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            // Hands the popup back to WebView. Without sendToTarget the window.open never
            // completes.
            resultMsg.sendToTarget()
            return true
        }
    }

    // Site links open in the view, anything else goes to the system.
    internal fun openLink(context: Context, uri: Uri) {
        if (isSite(uri)) open(uri.toString()) else openOutside(context, uri)
    }

    private fun openOutside(context: Context, uri: Uri) {
        // NEW_TASK is needed because context may be the application context rather than an
        // Activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No app handles it: the link dies.
            Log.w("Site", "nothing opens $uri")
        }
    }

    fun open(where: String) {
        val webView = this.webView ?: return
        val url = absolute(where)
        // Off-site targets are ignored here. openLink is the path that sends them outside.
        if (!isSite(Uri.parse(url))) return
        // Already on the site: route client-side through the bridge when
        // it is there, instead of reloading the page.
        val onSite = webView.url?.let { isSite(Uri.parse(it)) } ?: false
        if (onSite) {
            val quoted = JSONObject.quote(url)
            webView.evaluateJavascript(
                "window.jalleniaAndroid ? window.jalleniaAndroid._open($quoted) : location.assign($quoted)", null,
            )
        } else {
            webView.loadUrl(url)
        }
    }

    fun disconnect(context: Context) {
        // Posted so callers on any thread reach the view on the main thread.
        main.post {
            val webView = this.webView
            if (webView == null) {
                // No page to ask: end the call directly.
                CallService.stop(context)
                return@post
            }
            webView.evaluateJavascript("window.jalleniaAndroid && window.jalleniaAndroid._disconnect()", null)
        }
    }

    fun refreshPush() {
        main.post {
            webView?.evaluateJavascript("window.jalleniaAndroid && window.jalleniaAndroid._registerPush()", null)
        }
    }

    // ── Downloads ──────────────────────────────────────────────────────

    private fun download(context: Context, link: String, userAgent: String, disposition: String?, mimeType: String?) {
        val uri = Uri.parse(link)
        // DownloadManager can only fetch http(s) links.
        if (uri.scheme != "http" && uri.scheme != "https") {
            Log.w("Site", "can't download ${uri.scheme}: links")
            return
        }
        val name = URLUtil.guessFileName(link, disposition, mimeType)
        val request = DownloadManager.Request(uri)
            .setMimeType(mimeType)
            .setTitle(name)
            .addRequestHeader("User-Agent", userAgent)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        // DownloadManager fetches outside the WebView, so the page's cookies and user agent go
        // with the request.
        CookieManager.getInstance().getCookie(link)?.let { request.addRequestHeader("Cookie", it) }
        context.getSystemService(DownloadManager::class.java).enqueue(request)
    }
}
