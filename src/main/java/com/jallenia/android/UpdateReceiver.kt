/*
 * Routes two broadcasts: the app's own package being replaced calls Updater.updated, and an
 * ACTION_INSTALLED status result either re-offers the update, does nothing on success, or logs and
 * notifies a failure.
 */
package com.jallenia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

// Package-replaced signal and install-status callback for updates.
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> Updater.updated(context)
            ACTION_INSTALLED -> {
                // A missing status extra counts as STATUS_FAILURE and lands in the failure branch.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                when (status) {
                    // The install waits on the user: offer it again.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> Updater.offer(context)
                    PackageInstaller.STATUS_SUCCESS -> Unit
                    else -> {
                        Log.w("UpdateReceiver", "update failed: $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                        Notifications.updateFailed(context)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Install-status intents must carry exactly this action to reach the status branch.
         */
        const val ACTION_INSTALLED = "com.jallenia.android.UPDATE_INSTALLED"
    }
}
