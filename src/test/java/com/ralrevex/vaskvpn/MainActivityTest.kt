package com.ralrevex.vaskvpn

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val service = TestService()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        VpnState.error = null
        Updater.lastCheckOk = null
        Updater.pendingVersion = null
        Updater.remoteCode = 0
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() = service.close()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsKeyGate() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keyPanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainContent).visibility)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun typingFormatsKey() {
        activity.findViewById<EditText>(R.id.keyInput).setText("abcd efgh-jk#lmnpqrstu")
        assertEquals("ABCD-EFGH-JKLM-NPQR", text(R.id.keyInput))
    }

    private fun submit(key: String): String {
        activity.findViewById<EditText>(R.id.keyInput).setText(key)
        activity.findViewById<Button>(R.id.keyBtn).performClick()
        waitUntil { text(R.id.keyErr).isNotEmpty() }
        return text(R.id.keyErr)
    }

    @Test
    fun submittedKeyShowsVerdict() {
        assertEquals(activity.getString(R.string.key_err_format), submit("ABCD-EFGH"))
        assertTrue(service.requests.none { it.first == "/auth" })
        mapOf(
            "revoked" to R.string.key_err_revoked,
            "unknown_key" to R.string.key_err_unknown,
            "device_limit" to R.string.key_err_devices,
            "key_expired" to R.string.key_err_expired,
        ).forEach { (code, message) ->
            service.answer("/auth", 403, """{"ok":false,"error":"$code"}""")
            assertEquals(activity.getString(message), submit("ABCD-EFGH-JKLM-NPQR"))
        }
        service.answer("/auth", 429)
        assertEquals(activity.getString(R.string.key_err_slow), submit("ABCD-EFGH-JKLM-NPQR"))
        service.close()
        assertEquals(activity.getString(R.string.key_err_network), submit("ABCD-EFGH-JKLM-NPQR"))
        assertNull(activity.getSharedPreferences("client", 0).getString(MainActivity.PREF_KEY, null))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keyPanel).visibility)
    }

    @Test
    fun reportButtonSendsState() {
        VpnState.error = "tunnel refused"
        activity.findViewById<View>(R.id.reportBtn2).performClick()
        val report = generateSequence { service.requests.poll(10, java.util.concurrent.TimeUnit.SECONDS) }
            .first { it.first == "/report" }
        val body = JSONObject(report.second)
        assertEquals("tunnel refused", body.getString("error"))
        assertEquals(false, body.getBoolean("running"))
        assertEquals("1.0", body.getString("appVersion"))
    }

    private fun tapLamp(until: () -> Boolean) {
        activity.findViewById<View>(R.id.updLamp).performClick()
        waitUntil(until)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun offeredUpdateShowsCapsuleAndInstalls() {
        service.answer("/update", 200, """{"versionCode":2,"versionName":"1.1","url":"${service.url}/app.apk"}""")
        service.answer("/app.apk", 200, "PK-apk-bytes")
        tapLamp { Updater.pendingVersion == "1.1" && Updater.lastCheckOk == true }
        assertEquals("● " + activity.getString(R.string.update_short), text(R.id.updLamp))
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)!!).allNotifications
        assertEquals(activity.getString(R.string.update_title),
            notifications.single().extras.getString("android.title"))

        activity.findViewById<View>(R.id.updLamp).performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun failingUpdateCheckTurnsLampRed() {
        service.answer("/update", 500)
        tapLamp { Updater.lastCheckOk == false }
        assertEquals(activity.getColor(R.color.vg_red), activity.findViewById<TextView>(R.id.updLamp).currentTextColor)
    }
}
