package com.jallenia.android

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

// The one screen: shows Site's view and lends it what needs an Activity, runtime permissions and
// the file picker.
class MainActivity : Activity() {
    private var permissionRequest: PermissionRequest? = null
    private var filesCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Site.attach(this, target(intent)))
        // Asked once: a recreated Activity doesn't ask again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        target(intent)?.let(Site::open)
    }

    // A notification names its target in the extra open; a link arrives as a VIEW intent's data.
    // Site ignores off-site targets.
    private fun target(intent: Intent): String? = intent.getStringExtra("open")
        ?: intent.data?.takeIf { intent.action == Intent.ACTION_VIEW }?.toString()

    override fun onResume() {
        super.onResume()
        Site.resumed = true
        Updater.check(this)
    }

    override fun onPause() {
        super.onPause()
        Site.resumed = false
        // A verified update waits for the app to leave the foreground.
        Updater.installWhenIdle(this)
    }

    override fun onDestroy() {
        Site.detach(this)
        super.onDestroy()
    }

    // The page asks for camera and microphone: the permissions not yet held are asked for, then
    // the page gets what is held.
    fun permissionRequest(request: PermissionRequest) {
        val missing = request.resources.mapNotNull { PERMISSIONS[it] }.filter { !held(it) }
        if (missing.isEmpty()) return answer(request)
        // Only one request is asked at a time; an earlier one still waiting is denied.
        permissionRequest?.deny()
        permissionRequest = request
        requestPermissions(missing.toTypedArray(), MEDIA)
    }

    private fun held(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun answer(request: PermissionRequest) {
        val granted = request.resources.filter { PERMISSIONS[it]?.let(::held) == true }
        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != MEDIA) return
        permissionRequest?.let(::answer)
        permissionRequest = null
    }

    // <input type=file>: false tells the page that nothing can pick.
    fun chooseFiles(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        try {
            startActivityForResult(params.createIntent(), FILES)
        } catch (_: ActivityNotFoundException) {
            return false
        }
        filesCallback = callback
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILES) return
        // null on cancel, so the page can open the picker again.
        filesCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        filesCallback = null
    }

    private companion object {
        const val NOTIFICATIONS = 1
        const val MEDIA = 2
        const val FILES = 3
        val PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        )
    }
}
