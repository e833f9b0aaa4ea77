package com.jallenia.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

// Checks /download/update/android.json on the site for a newer versionCode, downloads and verifies the apk,
// then installs it quietly when allowed or offers it through a notification.
object Updater {
    /**
     * Six hours, in milliseconds.
     */
    private const val EVERY = 6 * 60 * 60 * 1000L

    private val main = Handler(Looper.getMainLooper())

    @Volatile private var checking = false

    private fun prefs(context: Context) = context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    // at most one check at a time, and none within EVERY of the last successful fetch.
    fun check(context: Context) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        if (checking || now - prefs.getLong("checked", 0) < EVERY) return

        checking = true
        val app = context.applicationContext
        thread(name = "updater") {
            try {
                val description = JSONObject(String(fetch("${Site.url}/download/update/android.json")))
                // Stored only after the description parsed, so a failed fetch leaves the timestamp
                // alone and the next call tries again.
                prefs.edit().putLong("checked", now).apply()
                val kept = File(app.cacheDir, "updates")

                // nothing newer: whatever was kept is no longer needed.
                if (description.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    kept.deleteRecursively()
                    return@thread
                }

                // the name goes into a file path, so it has to be a plain apk file name.
                val file = description.getString("file")
                // File(file).name drops any directory part, so a name such as "../x.apk" fails
                // this check and nothing is written outside the updates folder.
                require(file == File(file).name && file.endsWith(".apk")) { "bad file name $file" }
                // Lowercased because sha256() returns lowercase hex, so the comparisons below are
                // exact string matches.
                val hash = description.getString("sha256").lowercase()

                // keep one version at a time; download only when the kept copy is missing or doesn't match.
                kept.mkdirs()
                val apk = File(kept, file)
                if (!apk.exists() || sha256(apk) != hash) {
                    // Removes older versions and any leftover part file before the new download.
                    kept.listFiles()?.forEach { it.delete() }

                    // the part is hashed before it takes the apk's name.
                    val part = File(kept, "$file.part")
                    download("${Site.url}/download/update/$file", part)
                    if (sha256(part) != hash) {
                        part.delete()
                        error("download didn't match its sha256")
                    }
                    part.renameTo(apk)
                }

                ready = apk
                main.post { installWhenIdle(app) }
            } catch (e: Exception) {
                Log.w("Updater", "update check failed", e)
            } finally {
                checking = false
            }
        }
    }

    // a verified apk waiting until the app isn't in the foreground and no call is running.
    @Volatile private var ready: File? = null

    fun installWhenIdle(context: Context) {
        val apk = ready ?: return
        // Returns with ready still set, so a later call can install the same apk.
        if (Site.resumed || CallService.running) return
        // Cleared before installing so one apk is handed over only once.
        ready = null
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !app.packageManager.canRequestPackageInstalls()) {
            offer(app)
        } else {
            thread(name = "updater-install") {
                try {
                    installSilently(app, apk)
                } catch (e: Exception) {
                    // fall back to asking the user.
                    Log.w("Updater", "couldn't install by itself", e)
                    offer(app)
                }
            }
        }
    }

    // writes the apk into a PackageInstaller session and commits it; the result comes back to UpdateReceiver.
    private fun installSilently(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }

        }
        )

        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }

            // remembered so updated() can tell an automatic install from one the user confirmed.
            prefs(context).edit().putBoolean("automatic", true).commit()
            // The session id as request code gives each session its own PendingIntent. It is
            // mutable so the installer can add its status extras. The flag above is written with
            // commit(), not apply(), so it is on disk before the result arrives.
            session.commit(PendingIntent.getBroadcast(context, sessionId, Intent(context, UpdateReceiver::class.java)
                    .setAction(UpdateReceiver.ACTION_INSTALLED),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }

    // notifies the user about the newest kept apk so they can install it themselves.
    fun offer(context: Context) {
        // Reset first so updated() reports this install as confirmed by the user.
        prefs(context).edit().putBoolean("automatic", false).apply()
        // Picks the newest kept apk by modification time; with none kept, no notification is
        // shown.
        val apk = File(context.cacheDir, "updates").listFiles { it.name.endsWith(".apk") }
            ?.maxByOrNull { it.lastModified() } ?: return
        Notifications.updateReady(context, installIntent(context, apk))
    }

    // the install went through: report it and clear the kept files.
    fun updated(context: Context) {
        val prefs = prefs(context)
        val automatic = prefs.getBoolean("automatic", false)
        prefs.edit().putBoolean("automatic", false).apply()
        File(context.cacheDir, "updates").deleteRecursively()
        Notifications.updated(context, BuildConfig.VERSION_NAME, automatic)
    }

    private fun installIntent(context: Context, apk: File): PendingIntent {
        // The authority has to match the FileProvider declared for this app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun connect(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("User-Agent", "JalleniaAndroid/${BuildConfig.VERSION_NAME}")
        // Reading responseCode sends the request; any status other than 200 throws and ends the
        // check.
        check(responseCode == HttpURLConnection.HTTP_OK) { "$url: $responseCode" }
    }

    private fun fetch(url: String): ByteArray {
        val connection = connect(url)
        return connection.inputStream.use { it.readBytes() }.also { connection.disconnect() }
    }

    private fun download(url: String, destination: File) {
        val connection = connect(url)
        try {
            connection.inputStream.use { input -> destination.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte, 32 bytes giving 64 characters; a negative byte such
        // as -1 prints as "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
