package com.jallenia.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun loaded(target: Intent): String? {
        val activity = launch(target)
        return shadowOf(Site.webView).lastLoadedUrl.also { activity.pause().stop().destroy() }
    }

    @Test
    fun launchOpensTheChatOrASiteTarget() {
        assertEquals("${Site.url}/chat/", loaded(Intent(Intent.ACTION_MAIN)))
        assertEquals("${Site.url}/chat/general", loaded(Intent().putExtra("open", "/chat/general")))
        assertEquals("${Site.url}/chat/x", loaded(Intent(Intent.ACTION_VIEW, Uri.parse("${Site.url}/chat/x"))))
        assertEquals("${Site.url}/chat/", loaded(Intent().putExtra("open", "https://elsewhere.example/")))
    }

    @Test
    fun aConfigurationChangeKeepsTheViewAndANewTargetRoutesInThePage() {
        val activity = launch()
        val view = Site.webView!!
        activity.recreate()
        assertSame(view, Site.webView)
        assertSame(activity.get().window.decorView, view.rootView)

        activity.newIntent(Intent().putExtra("open", "/chat/b"))
        val target = JSONObject.quote("${Site.url}/chat/b")
        assertEquals("window.jalleniaAndroid ? window.jalleniaAndroid._open($target) : location.assign($target)",
            shadowOf(view).lastEvaluatedJavascript)

        activity.pause().stop().destroy()
        assertNull(Site.webView)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    @Test
    fun thePageGetsWhatThePermissionsAllow() {
        val activity = launch()
        val chrome = shadowOf(Site.webView).webChromeClient
        val answers = mutableListOf<Any>()
        fun request() = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(Site.url)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add(resources.toList()) }
            override fun deny() { answers += "denied" }
        }

        chrome.onPermissionRequest(request())
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric answers the permission dialog at once, with what is held: nothing.
        assertEquals(listOf<Any>("denied"), answers)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        chrome.onPermissionRequest(request())
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(listOf("denied", listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers)
        activity.pause().stop().destroy()
    }

    // Robolectric has no WebView provider, which parseResult asks; this reads the picked file as it does.
    @Implements(WebChromeClient.FileChooserParams::class)
    class ParseResult {
        companion object {
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ParseResult::class])
    fun thePickedFilesReachThePage() {
        val activity = launch()
        val picked = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(shadowOf(Site.webView).webChromeClient.onShowFileChooser(Site.webView, { picked += it?.toList() }, params))
        val chooser = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://files/1")
        shadowOf(activity.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(listOf(file)), picked)
        activity.pause().stop().destroy()
    }
}
