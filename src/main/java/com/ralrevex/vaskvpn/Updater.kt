package com.ralrevex.vaskvpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * In-app updates from the service: check, download the APK, notify, hand it to the installer.
 */
object Updater {
    /** null before any check, then whether the last check worked. */
    @Volatile var lastCheckOk: Boolean? = null
    @Volatile var remoteCode = 0
    /** versionName of a downloaded update waiting to be installed. */
    @Volatile var pendingVersion: String? = null
    @Volatile private var lastCheckAt = 0L

    private const val CHANNEL = "updates"
    private const val AUTHORITY = "com.ralrevex.vaskvpn.files"

    /** Checks when there was no check in the last 6 hours. */
    fun maybeCheck(context: Context) {
        if (System.currentTimeMillis() - lastCheckAt >= 6 * 3_600_000L) checkNow(context)
    }

    /** Asks the service for its latest version on a background thread; a newer one is downloaded. */
    fun checkNow(context: Context) {
        val app = context.applicationContext
        lastCheckAt = System.currentTimeMillis()
        Thread {
            try {
                val (code, text) = Backend.request("/update")
                if (code != 200) throw IOException("update check: HTTP $code")
                val info = JSONObject(text)
                val versionCode = info.getInt("versionCode")
                @Suppress("DEPRECATION")
                val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
                if (versionCode > installed) {
                    URL(info.getString("url")).openStream().use { input ->
                        apkFile(app).outputStream().use { input.copyTo(it) }
                    }
                    pendingVersion = info.getString("versionName")
                    notifyPending(app)
                }
                remoteCode = versionCode
                lastCheckOk = true
            } catch (_: Exception) {
                lastCheckOk = false
            }
        }.start()
    }

    /** Opens the package installer on the downloaded APK; with nothing pending it does nothing. */
    fun install(activity: Activity) {
        val apk = apkFile(activity)
        if (pendingVersion == null || !apk.exists()) return
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** In the folder that xml/file_paths shares. */
    private fun apkFile(context: Context) = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")

    private fun notifyPending(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        nm.notify(1, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.update_title))
            .setContentText(context.getString(R.string.update_text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }
}
