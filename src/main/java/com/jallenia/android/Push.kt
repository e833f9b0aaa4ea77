package com.jallenia.android

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

// FCM token for the site's register-push flow. done(null) when no
// FirebaseApp is set up, so the app goes without notifications rather
// than crashing.
object Push {
    fun token(context: Context, done: (String?) -> Unit) {
        // Checked first because FirebaseMessaging.getInstance() needs a default FirebaseApp;
        // without one the caller still gets its answer.
        if (FirebaseApp.getApps(context).isEmpty()) return done(null)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            done(if (task.isSuccessful) task.result else null)
        }
    }
}
