package com.ralrevex.vaskvpn

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences
    private lateinit var consent: ActivityResultLauncher<Intent>  // VpnService.prepare flow

    private lateinit var map: MapView
    private lateinit var statusText: TextView
    private lateinit var ipLine: TextView
    private lateinit var lockGlyph: ImageView
    private lateinit var statsRow: LinearLayout
    private lateinit var downText: TextView
    private lateinit var upText: TextView
    private lateinit var uptimeText: TextView
    private lateinit var recentText: TextView
    private var exitIp: String? = null
    private var myIp: String? = null
    private var myIpBusy = false
    private var lastMyIpAt = 0L
    private var ipBusy = false
    private var lastIpProbeAt = 0L
    private var downBps = 0.0
    private var upBps = 0.0
    private var lastRx = 0.0
    private var lastTx = 0.0
    private var lastSampleAt = 0L
    private var clashBusy = false
    private var centeredOn: Pair<Double, Double>? = null
    private lateinit var actionBtn: TextView
    private lateinit var modeRow: LinearLayout
    private lateinit var locationColumn: LinearLayout
    private val rowButtons = ArrayList<RowButton>()  // per-server action buttons
    private var expandedId: String? = null // which location's server list is open
    private lateinit var updLamp: TextView
    private lateinit var updateBanner: TextView
    private lateinit var secureSwitch: SwitchCompat
    private lateinit var secureGlyph: ImageView

    private var busy = false // toggle in progress
    private var reportPending = false // send one report when a connection lands

    // ---- key / auth gate
    private lateinit var keyPanel: View
    private lateinit var mainContent: View
    private lateinit var keyInput: EditText
    private lateinit var keyBtn: Button
    private lateinit var keyErr: TextView
    private var ticks = 0 // 1s ticks: 10s → health probe, 60s → key re-check
    private var healthBusy = false
    private var cmdBusy = false

    /**
     * Runs on the main looper once a second while resumed. Background work only flips flags or
     * posts back, so every view and state field here is touched on the main thread.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (VpnState.running) {
                pollStats() // download/upload rates
                pollExitIp(force = verifying) // exit IP, faster while verifying
                checkVerify() // is traffic really exiting via our server?
            } else {
                pollMyIp() // what your IP is right now
            }
            // Post-increment: the first run tests 0, so health and the lamp refresh at once after
            // launch. The later modulo checks see the incremented value. The count is never reset,
            // so the cadence carries on across pause and resume.
            if (ticks++ % 10 == 0) {
                probeHealth() // reachability for the ● lamps
                refreshLamp() // updater status
            }
            // remote commands every ~30s
            if (ticks % 30 == 0 && !cmdBusy && !locked()) pollCommands()
            // re-check the stored key every minute
            if (ticks % 60 == 0) validateStoredKey()
            // silent catalog refresh every minute: new servers/regions show up by themselves
            if (ticks % 60 == 0) Thread { if (Catalog.refresh(applicationContext, prefs.getString(PREF_KEY, null))) rowsDirty = true }.start()
            // rebuild the server list only when its data changed
            if (rowsDirty) { rowsDirty = false; rebuildRows() }
            render()
            handler.postDelayed(this, 1000)
        }
    }

    /** Preference keys for the user's choices. */
    companion object {
        const val PREF_LOCATION = "location" // "usa" | "netherlands" | "russia"
        const val PREF_MODE = "mode" // "regular" | "residential"
        const val PREF_KEY = "key" // access key; absent → gate shown
        const val PREF_SERVER = "server" // server label within the mode
    }

    /**
     * Written by the probe thread and read while rows are built on the main thread, hence the
     * concurrent map.
     */
    private val health = ConcurrentHashMap<String, Boolean>() // server label → reachable
    /**
     * Set from the catalog and health threads and read by the main-thread tick, so it must stay
     * volatile. The tick clears it before rebuilding, so a change that lands during the rebuild
     * triggers one more rebuild.
     */
    @Volatile private var rowsDirty = true // server data changed → rebuild rows

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("client", MODE_PRIVATE)

        map = findViewById(R.id.map)
        statusText = findViewById(R.id.statusText)
        ipLine = findViewById(R.id.ipLine)
        lockGlyph = findViewById(R.id.lockGlyph)
        statsRow = findViewById(R.id.statsRow)
        downText = findViewById(R.id.downText)
        upText = findViewById(R.id.upText)
        uptimeText = findViewById(R.id.uptimeText)
        recentText = findViewById(R.id.recentText)
        actionBtn = findViewById(R.id.actionBtn)
        modeRow = findViewById(R.id.modeRow)
        locationColumn = findViewById(R.id.locationColumn)

        updateBanner = findViewById(R.id.updateBanner)
        updateBanner.setOnClickListener { Updater.install(this) }

        // Android 13+ needs runtime consent for notifications (tunnel status)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        keyPanel = findViewById(R.id.keyPanel)
        mainContent = findViewById(R.id.mainContent)
        keyInput = findViewById(R.id.keyInput)
        keyBtn = findViewById(R.id.keyBtn)
        keyErr = findViewById(R.id.keyErr)
        // secure-route toggle: checked state is set before the listener,
        // so restoring it doesn't fire applyViaRu
        secureSwitch = findViewById(R.id.secureSwitch)
        secureGlyph = findViewById(R.id.secureGlyph)
        secureSwitch.isChecked = viaRuOn()
        secureSwitch.setOnCheckedChangeListener { _, on -> applyViaRu(on) }
        // tap the report logo: send a diagnostic report manually
        findViewById<TextView>(R.id.reportBtn2).setOnClickListener {
            Backend.sendReport(this, force = true)
        }
        // update lamp: green = current, orange = update pending, red = failing
        updLamp = findViewById(R.id.updLamp)
        // tap → install a pending update, otherwise force an update check
        updLamp.setOnClickListener {
            if (Updater.pendingVersion != null) Updater.install(this)
            else { Updater.checkNow(applicationContext); handler.postDelayed({ refreshLamp() }, 4000) }
        }
        // glyph dimmed while the toggle is off
        secureGlyph.alpha = if (viaRuOn()) 1f else 0.55f
        keyBtn.setOnClickListener { submitKey() }
        // format the key as you type
        keyInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // replace() fires this listener again. Only writing when the text differs ends that
            // recursion once Keys.format returns the same string.
            override fun afterTextChanged(s: Editable) {
                val formatted = Keys.format(s.toString())
                if (formatted != s.toString()) {
                    s.replace(0, s.length, formatted)
                    keyInput.setSelection(formatted.length)
                }
            }
        })

        actionBtn.setOnClickListener { toggle() }
        // Activity result launchers must be registered before the activity is started, which is
        // why this happens in onCreate rather than at tap time.
        consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) startVpn() else render()
        }

        setupMap()
        // first catalog pull (new locations/servers), then build rows
        Thread {
            Catalog.refresh(applicationContext, prefs.getString(PREF_KEY, null))
            handler.post { rebuildRows() }
        }.start()
        rebuildRows()
        validateStoredKey()
    }

    /** Bounce a stored-but-now-dead key to the gate — at startup and
     *  every minute. Only drops the key while disconnected. */
    private fun validateStoredKey() {
        // Without a stored key there is nothing to check; the gate is already showing.
        val key = prefs.getString(PREF_KEY, null) ?: return
        Thread {
            val r = Keys.auth(applicationContext, key)
            handler.post {
                if (r.ok) return@post
                // A null error means the check itself failed, as when offline, so the key is kept.
                val err = r.error ?: return@post // offline ≠ dead
                // Only these verdicts drop the key. Any other error code leaves it stored.
                if (err !in setOf("revoked", "key_expired", "device_limit", "unknown_key")) return@post
                // A live tunnel keeps its key. The minute check will drop it after the next
                // disconnect if the verdict still stands.
                if (VpnState.running) return@post // already in — let it ride
                // Removing the key makes locked() true, so the render below shows the gate with
                // this message.
                prefs.edit().remove(PREF_KEY).apply()
                keyErr.text = getString(when (err) {
                    "revoked" -> R.string.key_err_revoked
                    "key_expired" -> R.string.key_err_expired
                    "device_limit" -> R.string.key_err_devices
                    else -> R.string.key_err_unknown
                })
                rebuildRows()
                render()
            }
        }.start()
    }

    private fun setupMap() {
        val cfg = Configuration.getInstance()
        // osmdroid sends this as the User-Agent on tile requests.
        cfg.userAgentValue = packageName
        cfg.load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        // Set after load() so the cache stays under the app's cacheDir whatever load restored.
        cfg.osmdroidBasePath = File(cacheDir, "osmdroid")
        cfg.osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
        // dark basemap; multi-touch and zoom buttons off
        map.setTileSource(XYTileSource(
            "dark_all", 0, 19, 256, ".png",
            arrayOf(
                "https://a.basemaps.cartocdn.com/dark_all/",
                "https://b.basemaps.cartocdn.com/dark_all/",
                "https://c.basemaps.cartocdn.com/dark_all/",
            )))
        map.setMultiTouchControls(false)
        map.setBuiltInZoomControls(false)
        // globe framing — minZoom below the initial zoom (2.6)
        map.setMinZoomLevel(2.0)
        map.setMaxZoomLevel(12.0)
        map.controller.setZoom(2.6)
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        // Paired with removeCallbacks in onPause so only one tick chain runs at a time.
        handler.post(tick)
        Updater.maybeCheck(this)
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
        handler.removeCallbacks(tick)
    }

    /** Update lamp: grey = no check yet, green = current, red dot = check
     *  failing, capsule (orange or red) = update pending. */
    private fun refreshLamp() {
        val ok = Updater.lastCheckOk
        val current = try {
            // versionCode is deprecated on newer APIs. A failed lookup yields 0, which makes any
            // remote code look newer.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) { 0 }
        val remote = Updater.remoteCode
        var plain = "●"
        var asCapsule = false
        val color: Int
        val fill: Int
        if (ok == null) {
            color = getColor(R.color.vg_secondary); fill = 0 // no check yet
        } else if (ok == false) {
            color = getColor(R.color.vg_red); fill = 0 // mechanism failing
        } else if (remote > current || Updater.pendingVersion != null) {
            // One timestamp per remote version code, so the age counts from when this device first
            // saw that version.
            val seenKey = "upd_seen_$remote"
            var firstSeen = prefs.getLong(seenKey, 0L)
            if (firstSeen <= 0L) {
                firstSeen = System.currentTimeMillis()
                prefs.edit().putLong(seenKey, firstSeen).apply()
            }
            // Whole days, rounded down. Example: seen 3.5 days ago → 3 → red "● 3d".
            val ageDays = ((System.currentTimeMillis() - firstSeen) / 86_400_000L).toInt()
            asCapsule = true
            // 3+ days or 4+ versions behind → red; otherwise the orange hint
            if (ageDays >= 3 || (remote - current) >= 4) {
                plain = if (ageDays >= 3) "● ${ageDays}d" else "● !"
                color = getColor(R.color.vg_red); fill = 0x33FF3C30
            } else {
                plain = "● " + getString(R.string.update_short)
                color = 0xFFFFB300.toInt(); fill = 0x33FFB300 // soft orange fill
            }
        } else {
            color = getColor(R.color.vg_green); fill = 0
        }
        updLamp.text = plain
        updLamp.setTextColor(color)
        if (asCapsule) {
            // pending update: small text on a tinted capsule
            updLamp.textSize = 13f
            updLamp.setBackground(getDrawable(R.drawable.capsule))
            updLamp.backgroundTintList = ColorStateList.valueOf(fill)
            updLamp.setPadding(dp(12), 0, dp(12), 0)
        } else {
            updLamp.textSize = 26f
            updLamp.background = null
            updLamp.setPadding(0, 0, 0, 0)
        }
    }

    /** TCP-reachability probe per distinct server → the ● lamps, then
     *  marks the rows dirty. */
    private fun probeHealth() {
        if (healthBusy) return
        healthBusy = true
        // One probe per label even when a server appears in several locations or modes.
        val servers = Catalog.locations.flatMap { it.modes.values.flatMap { m -> m.servers } }.distinctBy { it.label }
        Thread {
            for (s in servers) {
                val up = try {
                    // Sequential 2s connects, so one pass can take up to 2s per unreachable
                    // server. healthBusy keeps passes from overlapping.
                    Socket().use { it.connect(InetSocketAddress(s.host, s.port), 2000) }
                    true
                } catch (e: Exception) { false }
                health[s.label] = up
            }
            healthBusy = false
            rowsDirty = true
        }.start()
    }

    // ---- live traffic from the engine's Clash API (/connections exposes
    // cumulative byte counters)
    private var connectedAt = 0L

    private fun pollStats() {
        if (clashBusy) return
        clashBusy = true
        Thread {
            try {
                val conn = (URL("http://127.0.0.1:9097/connections").openConnection()
                        as HttpURLConnection).apply { connectTimeout = 1500; readTimeout = 1500 }
                val obj = JSONObject(conn.inputStream.use { it.reader().readText() })
                val rx = obj.optDouble("downloadTotal", 0.0)
                val tx = obj.optDouble("uploadTotal", 0.0)
                val now = SystemClock.elapsedRealtime()
                handler.post {
                    // The first sample after a (re)connect only seeds the counters. render zeroes
                    // lastSampleAt whenever the tunnel is down.
                    if (lastSampleAt > 0) {
                        val dt = (now - lastSampleAt) / 1000.0
                        // Rates are computed only for gaps over 0.2s, so a near-zero divisor can't
                        // inflate them.
                        if (dt > 0.2) {
                            // Rate is the counter delta over elapsed seconds, clamped at 0 for
                            // when the engine restarts and its totals drop. Example: 1,000,000 →
                            // 1,512,000 over 1.0s gives 512,000 B/s, shown as "500 KB/s".
                            downBps = max(0.0, (rx - lastRx) / dt)
                            upBps = max(0.0, (tx - lastTx) / dt)
                        }
                    }
                    lastRx = rx; lastTx = tx; lastSampleAt = now
                }
            } catch (e: Exception) { /* engine not up yet — leave last values */ }
            finally { clashBusy = false }
        }.start()
    }

    private fun pollExitIp(force: Boolean = false) {
        if (ipBusy) return
        // verification cadence: every 3s while verifying, 10s otherwise
        val now = SystemClock.elapsedRealtime()
        val every = if (force) 3_000L else 10_000L
        // With no exit IP yet, every tick probes, limited only by ipBusy.
        if (now - lastIpProbeAt < every && exitIp != null) return
        lastIpProbeAt = now
        ipBusy = true
        Thread {
            val ip = probeIp()                 // ipify|icanhazip, race-all
            handler.post { ipBusy = false; if (ip != null) exitIp = ip }
        }.start()
    }

    /** First-past-the-post IP probe against two public sources; each
     *  thread is waited on for at most 5s. */
    private fun probeIp(): String? {
        // Only a dotted IPv4 quad is taken. A source that answers with anything else contributes
        // nothing.
        val ipRe = Regex("\\b(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\b")
        val found = AtomicReference<String?>(null)
        // Both requests run at once. compareAndSet keeps the first match, so the faster source
        // wins.
        val threads = listOf("https://api.ipify.org", "https://icanhazip.com").map { url ->
            Thread { httpGet(url)?.let { ipRe.find(it)?.groupValues?.get(1) }?.let { ip -> found.compareAndSet(null, ip) } }
        }
        threads.forEach { it.start() }
        // Joins run one after the other, so the wait can reach 10s. A thread still running after
        // its join can no longer change the returned value.
        threads.forEach { it.join(5_000) }
        return found.get()
    }

    /** The connect screen shows what the visitor's IP is right now;
     *  polled every 30s while disconnected. */
    private fun pollMyIp() {
        if (myIpBusy) return
        val now = SystemClock.elapsedRealtime()
        // A missing IP forces a probe regardless of the 30s cadence.
        if (now - lastMyIpAt < 30_000L && myIp != null) return
        lastMyIpAt = now
        myIpBusy = true
        Thread {
            val ip = probeIp()
            handler.post { myIpBusy = false; if (ip != null) myIp = ip }
        }.start()
    }

    private fun httpGet(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000; readTimeout = 4000
        }
        // A blank body counts as no answer.
        conn.inputStream.use { it.reader().readText() }.trim().ifEmpty { null }
    } catch (e: Exception) { null }

    /**
     * Example: 3725 → "1:02:05", 125 → "2:05".
     */
    private fun fmtUptime(sec: Int): String {
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
    }
    /**
     * Thresholds are strict. Example: exactly 1024 → "1024 B/s", 2048 → "2 KB/s".
     */
    private fun fmtSpeed(bps: Double): String = when {
        bps > 1048576 -> "%.1f MB/s".format(Locale.US, bps / 1048576)
        bps > 1024 -> "%.0f KB/s".format(Locale.US, bps / 1024)
        else -> "%.0f B/s".format(Locale.US, bps)
    }

    private fun toggle() {
        if (VpnState.running) {
            // explicit disconnect → no retry chain may resurrect us
            verifying = false
            // verifying must drop first, or the next tick's checkVerify could call advanceAttempt
            // and relaunch after an explicit stop.
            VpnState.running = false
            busy = false
            render()
            startService(Intent(this, VpnWorker::class.java).setAction(VpnWorker.ACTION_STOP))
        } else {
            val consentIntent = VpnService.prepare(this)
            if (consentIntent != null) consent.launch(consentIntent) else startVpn()
        }
    }

    // ---- secure route: an internal flag (not a mode) ------------------------
    // Netherlands + regular then uses the hidden chain entry.
    private val chainLabel = "eu-via-ru"
    private fun viaRuOn() = prefs.getBoolean("via_ru_on", false)
    private fun chainedRoute() = viaRuOn() && location().id == "netherlands" && modeId() == "regular"
    private fun applyViaRu(on: Boolean) {
        prefs.edit().putBoolean("via_ru_on", on).apply()
        // glyph dimmed while off
        secureGlyph.alpha = if (on) 1f else 0.55f
        // regular + netherlands → silently activate the internal chain entry
        if (on && location().id == "netherlands" && modeId() == "regular") {
            // Turning the route on only changes the stored server. A running tunnel keeps its
            // server until the next connect.
            prefs.edit().putString(PREF_SERVER, chainLabel).apply()
        } else if (!on && prefs.getString(PREF_SERVER, null) == chainLabel) {
            // chain going away → disconnect, then fall back to the first real server
            if (VpnState.running) toggle()
            // Stores "" when the list has no non-chain server.
            val firstReal = servers().firstOrNull { it.label != chainLabel }?.label ?: ""
            prefs.edit().putString(PREF_SERVER, firstReal).apply()
        }
        rebuildRows()
    }

    private fun lang() = if (Locale.getDefault().language == "ru") "ru" else "en"
    /** What is carrying the user right now — the VPN must escape through it. */
    private fun currentInterface(): String? = VpnWorker.underlyingInterface(this)

    // ---- choices / persistence -------------------------------------------

    private fun location(): Location {
        val id = prefs.getString(PREF_LOCATION, "usa")
        // Needs a non-empty catalog. An unknown stored id falls back to the first location.
        return Catalog.locations.firstOrNull { it.id == id } ?: Catalog.locations.first()
    }

    /** Selected mode id, "regular" by default. */
    private fun modeId() = prefs.getString(PREF_MODE, "regular") ?: "regular"
    private fun servers() = location().modes[modeId()]?.servers ?: emptyList()

    private fun selectedServer(): Server? {
        val id = prefs.getString(PREF_SERVER, null) ?: return null
        return servers().firstOrNull { it.label == id }
    }

    /** Auto-pick for a location/mode: the chain entry when the secure
     *  toggle applies, otherwise the first non-chain server. */
    private fun defaultLabelFor(locId: String, mId: String, mode: Mode?): String {
        val servers = mode?.servers.orEmpty()
        if (viaRuOn() && locId == "netherlands" && mId == "regular" &&
            servers.any { it.label == chainLabel })
            return chainLabel // secure toggle active → the chain entry
        // Returns "" when the mode has no non-chain server.
        return servers.firstOrNull { it.label != chainLabel }?.label ?: ""
    }

    private fun pickLocation(id: String) {
        // The id must exist in the catalog; callers pass ids taken from it.
        val loc = Catalog.locations.first { it.id == id }
        val edit = prefs.edit().putString(PREF_LOCATION, id)
        // if the current mode isn't offered here, jump to one that is
        if (loc.modes[modeId()]?.available != true)
            loc.modes.entries.firstOrNull { it.value.available }?.let {
                edit.putString(PREF_MODE, it.key)
            }
        // keep the saved server if this location has it, otherwise take the default
        val cur = loc.modes[modeId()]
        if (cur == null || cur.servers.none { it.label == prefs.getString(PREF_SERVER, null) })
            edit.putString(PREF_SERVER, defaultLabelFor(id, modeId(), cur))
        edit.apply()
        rebuildRows()
    }

    private fun pickMode(id: String) {
        prefs.edit()
            .putString(PREF_MODE, id)
            .putString(PREF_SERVER, defaultLabelFor(location().id, id, location().modes[id]))
            .apply()
        rebuildRows()
    }

    private fun pickServer(label: String) {
        prefs.edit().putString(PREF_SERVER, label).apply()
        render()
    }

    /** Is this row the active selection? With the secure toggle on,
     *  Netherlands regular rows stand for the chain entry. */
    private fun rowActive(locId: String, s: Server): Boolean {
        // With the route on, every Netherlands regular row maps to the chain entry, so they all
        // show the same active state.
        val effective = if (viaRuOn() && locId == "netherlands" && modeId() == "regular") chainLabel else s.label
        return location().id == locId &&
            selectedServer()?.label == effective
    }

    /** One tap = the whole per-row flow: tap the connected row →
     *  disconnect; tap another → switch and connect. */
    private fun tapServer(locId: String, s: Server) {
        // Netherlands regular rows activate the internal chain entry while the toggle is on
        val effective = if (viaRuOn() && locId == "netherlands" && modeId() == "regular") chainLabel else s.label
        // Same mapping as rowActive, so the tap compares against what the row displays.
        val sameServer = location().id == locId && selectedServer()?.label == effective
        // Tapping the connected row stops it instead of reconnecting.
        if (sameServer && VpnState.running) { toggle(); return } // tap again → stop
        if (location().id != locId) pickLocation(locId)
        // pickServer only stores and renders. The rows are rebuilt right after for immediate
        // feedback.
        pickServer(effective)
        rebuildRows() // instant feedback on the rows
        // startVpn stops a running tunnel first, so tapping another row switches servers.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) consent.launch(consentIntent) else startVpn()
    }

    private fun label(): CharSequence {
        val ru = lang() == "ru"
        val loc = location()
        val s = selectedServer()
        val locName = if (ru) loc.nameRu else loc.nameEn
        val modeName = getString(if (modeId() == "regular") R.string.mode_regular else R.string.mode_residential)
        // append the server name unless it already starts with the location name
        val sName = if (s != null) (if (ru) s.nameRu else s.nameEn) else null
        // Example: location "Netherlands" with server "Netherlands 2" shows just "Netherlands";
        // with server "Amsterdam" it shows "Netherlands · Amsterdam".
        val siteName = if (sName != null && sName.lowercase().startsWith(locName.lowercase())) locName
            else locName + (if (sName != null) " · $sName" else "")
        return "${loc.flag} $siteName · $modeName"
    }

    /** Flat-on-dark text helper so every line shares the style. */
    private fun textView(text: CharSequence, sp: Float, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = sp
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun hSpacer() = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
    }

    private fun rebuildRows() {
        val ru = lang() == "ru"
        // keep the silent default server valid
        if (selectedServer() == null)
            // Repairs a missing or stale selection. An empty default is not written.
            defaultLabelFor(location().id, modeId(), location().modes[modeId()])
                .takeIf { it.isNotEmpty() }
                ?.let { prefs.edit().putString(PREF_SERVER, it).apply() }
        recentText.text = label()

        // mode pills
        modeRow.removeAllViews()
        for (id in listOf("regular", "residential")) {
            val picked = id == modeId()
            modeRow.addView(textView(
                getString(if (id == "regular") R.string.mode_regular else R.string.mode_residential),
                15f, picked,
            ).apply {
                setPadding(dp(18), dp(10), dp(18), dp(10))
                setTextColor(getColor(if (picked) android.R.color.white else R.color.vg_secondary))
                background = getDrawable(if (picked) R.drawable.mode_pill_on else R.drawable.mode_pill)
                isClickable = true
                setOnClickListener { pickMode(id) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(10) })
        }

        // location accordion — expands to the server rows with reachability lamps
        locationColumn.removeAllViews()
        // Cleared together with the views, so render never updates buttons from a discarded
        // layout.
        rowButtons.clear()
        for (loc in Catalog.locations) {
            val open = expandedId == loc.id
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(14), 0, dp(14))
                isClickable = true
                addView(textView(loc.flag, 20f))
                addView(textView(if (ru) loc.nameRu else loc.nameEn, 17f, bold = true).apply {
                    setPadding(dp(10), 0, 0, 0)
                })
                addView(hSpacer())
                addView(textView(if (open) "▴" else "▾", 14f).apply {
                    setTextColor(getColor(R.color.vg_secondary))
                })
                setOnClickListener { expandedId = if (open) null else loc.id; rebuildRows() }
            }
            locationColumn.addView(row)
            if (open) {
                // no placeholder rows — when there are no servers, say so
                val servers = loc.modes[modeId()]?.servers.orEmpty()
                    .filter { it.label != chainLabel } // the chain entry is a toggle, not a row
                if (servers.isEmpty()) {
                    locationColumn.addView(textView(getString(R.string.none_yet), 13f).apply {
                        setTextColor(getColor(R.color.vg_secondary))
                        setPadding(0, 0, 0, dp(12))
                    })
                } else {
                    // A status from the catalog takes precedence over the local probe. With
                    // neither, the lamp is grey.
                    servers.forEach { s ->
                    val up = s.online ?: health[s.label]
                    val active = rowActive(loc.id, s)
                    locationColumn.addView(LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, dp(6), 0, dp(6))
                        isClickable = true
                        addView(textView("●", 12f).apply {
                            setTextColor(when (up) {
                                true -> getColor(R.color.vg_green)
                                false -> getColor(R.color.vg_red)
                                else -> getColor(R.color.vg_secondary)
                            })
                        })
                        addView(textView(if (ru) s.nameRu else s.nameEn, 15f).apply {
                            setPadding(dp(10), 0, 0, 0)
                        })
                        addView(hSpacer())
                        // per-server connect/disconnect button; render() keeps it in sync
                        val on = active && VpnState.running
                        val btn = textView(getString(if (on) R.string.action_disconnect else R.string.action_connect),
                            13f, bold = true).apply {
                            setTextColor(Color.WHITE)
                            background = getDrawable(R.drawable.action_btn)
                            backgroundTintList = ColorStateList.valueOf(
                                getColor(if (on) R.color.vg_green else R.color.vg_red))
                            setPadding(dp(14), dp(7), dp(14), dp(7))
                            isClickable = true
                            isFocusable = true
                            setOnClickListener { tapServer(loc.id, s) }
                        }
                        rowButtons.add(RowButton(loc.id, s, btn))
                        addView(btn)
                        setOnClickListener { tapServer(loc.id, s) }
                    })
                    }
                    locationColumn.addView(View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(0, dp(4))
                    })
                }
            }
            locationColumn.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
                setBackgroundColor(getColor(R.color.vg_separator))
                alpha = 0.5f
            })
        }
        render()
    }

    /**
     * Truncates. Example: density 2.625 × 14 = 36.75 → 36 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---- remote actions ----------------------------------------------------

    /** Polls the backend for a pending remote command and runs it. */
    private fun pollCommands() {
        val key = prefs.getString(PREF_KEY, null) ?: return
        // Cleared only when the result is posted back, so at most one poll is in flight.
        cmdBusy = true
        Thread {
            val cmd = Backend.pollCommand(applicationContext, key)
            handler.post {
                cmdBusy = false
                if (cmd != null) handleCommand(cmd)
            }
        }.start()
    }

    private fun handleCommand(cmd: JSONObject) {
        when (cmd.optString("action")) {
            "report" -> Backend.sendReport(this)
            "diagnose" -> Backend.sendReport(this, mapOf("auto" to "diagnose-${packageManager.getPackageInfo(packageName, 0).versionName ?: "?"}"), force = true)
            "connect" -> {
                // optional location/mode/server; anything missing or unknown
                // keeps the current choice, the server falls back to the default
                val locId = cmd.optString("locationId").takeIf { it.isNotBlank() }
                val modeId = cmd.optString("modeId").takeIf { it.isNotBlank() }
                var wantServer = cmd.optString("server").takeIf { it.isNotBlank() }
                // Unknown location or mode ids are ignored. The mode is checked against the
                // location as it stands after the location change.
                if (locId != null && Catalog.locations.any { it.id == locId })
                    prefs.edit().putString(PREF_LOCATION, locId).apply()
                if (modeId != null && location().modes.containsKey(modeId))
                    prefs.edit().putString(PREF_MODE, modeId).apply()
                if (wantServer == null)
                    wantServer = defaultLabelFor(location().id, modeId(), location().modes[modeId()])
                // An empty default leaves the stored server unchanged.
                if (wantServer.isNotEmpty())
                    prefs.edit().putString(PREF_SERVER, wantServer).apply()
                rebuildRows()
                restartFlow()
            }
            "disconnect" -> if (VpnState.running) { VpnState.running = false; busy = false; render(); startService(Intent(this, VpnWorker::class.java).setAction(VpnWorker.ACTION_STOP)) }
            "reconnect" -> restartFlow()
            "update" -> Updater.checkNow(applicationContext)
        }
    }

    /** Stop the tunnel if it's up, then start again after 1.5s
     *  (asking for VPN consent only if it isn't granted yet). */
    private fun restartFlow() {
        if (VpnState.running) {
            VpnState.running = false
            startService(Intent(this, VpnWorker::class.java).setAction(VpnWorker.ACTION_STOP))
            // Same 1.5s teardown gap as startVpn before starting again.
            handler.postDelayed({ startFlow() }, 1500)
        } else startFlow()
    }

    private fun startFlow() {
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) consent.launch(consentIntent) else startVpn()
    }

    private fun startVpn() {
        val server = selectedServer()
        if (server == null) {
            VpnState.error = getString(R.string.err_pick_server)
            render()
            return
        }
        // stop whatever is running, then start what's selected
        if (VpnState.running) {
            VpnState.running = false
            busy = true // disconnecting spinner until it's gone
            startService(Intent(this, VpnWorker::class.java).setAction(VpnWorker.ACTION_STOP))
            // 1.5s lets the worker tear down first. If something else started the tunnel in that
            // gap, this start is skipped.
            handler.postDelayed({ if (!VpnState.running) startVpnNow(server) }, 1500)
            return
        }
        startVpnNow(server)
    }

    /**
     * One-tap connect: try transports in turn until the exit IP proves
     * traffic really leaves through our server.
     */
    private var verifyQueue: List<String> = emptyList()
    private var verifyIndex = 0
    private var verifyDeadline = 0L
    private var verifyServer: Server? = null
    private var verifyOwnIp: String? = null // exit == this IP ⇒ VPN not flowing yet
    private var verifyStartedAt = 0L
    private var verifying = false
    private var verified = false

    private var verifyRound = 0
    /** Queue of hy2/ws/reality transports offered by the server (reality
     *  if none), with one retry round; success means exit IP == server IP. */
    private fun startVpnNow(server: Server) {
        // Keeps the server's own order but only the three known ids, with duplicates dropped.
        // Example: [ws, tcp, hy2, ws] → [ws, hy2]. An empty result falls back to a single reality
        // attempt.
        val ids = server.transports.map { it.id }
        val filtered = ids.filter { it == "hy2" || it == "ws" || it == "reality" }
        verifyQueue = filtered.ifEmpty { listOf("reality") }.distinct()
        verifyIndex = 0
        verifyRound = 0
        verifyServer = server
        // Baseline captured before the tunnel starts. An exit IP equal to this later means traffic
        // still leaves directly.
        verifyOwnIp = myIp
        // The fallback fetch fills both fields, so the next idle poll can reuse it after
        // disconnecting.
        if (verifyOwnIp == null) Thread {
            // make sure the own-IP baseline exists even if the idle poll hasn't run
            httpGet("https://api.ipify.org")?.let { handler.post { verifyOwnIp = it; myIp = it } }
        }.start()
        launchAttempt()
    }

    private fun launchAttempt() {
        val server = verifyServer ?: return
        // Returns quietly when the index is past the queue or no server was chosen, so a stray
        // delayed launch after a reset does nothing.
        val tid = verifyQueue.getOrNull(verifyIndex) ?: return
        busy = true
        VpnState.error = null
        exitIp = null
        verified = false
        // Zero makes the next tick probe the exit IP at once instead of waiting out the cadence.
        lastIpProbeAt = 0L
        VpnState.serverLabel = server.label
        VpnState.startedAtMs = SystemClock.elapsedRealtime()
        val intent = Intent(this, VpnWorker::class.java).setAction(VpnWorker.ACTION_START)
            .putExtra(VpnWorker.EXTRA_CONFIG, ConfigBuilder.build(server, currentInterface(), tid))
        VpnState.transport = tid
        startService(intent)
        verifying = true
        verifyStartedAt = SystemClock.elapsedRealtime()
        // servers with a known exit IP get a longer window
        val window = if (server.exitIp.isNullOrBlank()) 14_000L else 24_000L
        // Deadline counts from the START intent, not from when the tunnel reports running.
        // Example: 14s without a declared exit IP, 24s with one.
        verifyDeadline = verifyStartedAt + window
        render()
    }

    /** Called once a second from the tick: decides connected/advance. */
    private fun checkVerify() {
        // Runs only while running, because the tick calls it only then. exitIp is reset at each
        // launch, so a null IP means no probe has answered for this attempt yet.
        if (!verifying) return
        val server = verifyServer ?: return
        val now = SystemClock.elapsedRealtime()
        val ip = exitIp
        // If the expected exit never appears, the attempt waits out the whole window. An exit
        // equal to the pre-connect IP gives up early, after 6s. Example: a 14s window where the
        // probe keeps returning the own IP advances at about 6s instead of 14s.
        if (ip == null) { if (now > verifyDeadline) advanceAttempt(); return }
        // expected exit: the server's declared exit IP, else its host
        val expected = server.exitIp?.takeIf { it.isNotBlank() } ?: server.host
        // exit still equal to our own IP → traffic isn't going through the tunnel
        val own = verifyOwnIp
        // Needs the own-IP baseline. If it is still null, no early leak detection happens and only
        // the deadline advances.
        val ownIpLeak = own != null && ip == own
        when {
            ip == expected -> {
                verifying = false
                verified = true
            }
            (ownIpLeak && now - verifyStartedAt > 6_000) || now > verifyDeadline ->
                advanceAttempt()
        }
    }

    private fun advanceAttempt() {
        verifying = false
        // the attempt is dead — drop its exit proof too
        verified = false
        // Clears the running flag before sending STOP, so the tick stops polling stats and exit IP
        // for the dead attempt.
        VpnState.running = false
        busy = true
        exitIp = null // next verification needs a fresh probe
        startService(Intent(this, VpnWorker::class.java).setAction(VpnWorker.ACTION_STOP))
        // Transports are tried in queue order with 900ms between them, then once more after 1.5s.
        // Example: queue [hy2, ws] tries hy2, ws, hy2, ws, then shows the error. At most 2 × queue
        // size attempts.
        if (verifyIndex + 1 < verifyQueue.size) {
            verifyIndex++
            handler.postDelayed({ launchAttempt() }, 900)
        } else if (verifyRound < 1) {
            // one more round over the same transports
            verifyRound++
            verifyIndex = 0
            handler.postDelayed({ launchAttempt() }, 1500)
        } else {
            busy = false
            VpnState.error = getString(R.string.err_no_traffic)
            Backend.sendReport(this, mapOf("auto" to "connect_failed",
                "attempts" to verifyQueue.joinToString(","),
                "serverLabel" to (verifyServer?.label ?: "")))
            // render would otherwise see running→false with an error and send a second
            // connect_failed report.
            lastRunning = false // connect_failed is already reported; no "stopped" report
            render()
        }
    }

    // ---- key gate ----------------------------------------------------------

    private fun locked(): Boolean = prefs.getString(PREF_KEY, null).isNullOrBlank()

    private fun submitKey() {
        // Trimmed and upper-cased before the check, so the stored form matches what was validated.
        val key = keyInput.text.toString().trim().uppercase(Locale.ROOT)
        keyErr.text = ""
        keyBtn.isEnabled = false
        Thread {
            val r = Keys.auth(applicationContext, key)
            handler.post {
                keyBtn.isEnabled = true
                if (r.ok) {
                    // The key is stored before the catalog refresh. The gate closes on the next
                    // render, from the tick or after the refresh.
                    prefs.edit().putString(PREF_KEY, key).apply()
                    keyInput.setText("")
                    // refresh the catalog with the new key
                    Thread {
                        Catalog.refresh(applicationContext, key)
                        handler.post { rebuildRows(); render() }
                    }.start()
                } else {
                    keyErr.text = getString(when (r.error) {
                        "format" -> R.string.key_err_format
                        "revoked" -> R.string.key_err_revoked
                        "unknown_key" -> R.string.key_err_unknown
                        "device_limit" -> R.string.key_err_devices
                        "key_expired" -> R.string.key_err_expired
                        "slow_down" -> R.string.key_err_slow // rate limited
                        else -> R.string.key_err_network
                    })
                }
            }
        }.start()
    }

    // ---- state → UI --------------------------------------------------------

    /** Map center: known server hosts first, then the location. */
    private fun activeCoord(): Pair<Double, Double> {
        val host = selectedServer()?.host.orEmpty()
        // Specific hosts override the location's point. Unknown locations use the same point as
        // "usa".
        return when {
            host == "203.0.113.1" -> 41.88 to -87.63
            host == "203.0.113.2" -> 37.34 to -121.89
            host == "203.0.113.3" -> 52.37 to 4.90
            host == "203.0.113.4" -> 55.75 to 37.62
            location().id == "usa" -> 39.83 to -98.58          // US centroid
            location().id == "netherlands" -> 52.37 to 4.90
            location().id == "russia" -> 55.75 to 37.62
            else -> 39.83 to -98.58
        }
    }

    private var lastRunning = false

    private fun render() {
        val locked = locked()
        keyPanel.visibility = if (locked) View.VISIBLE else View.GONE
        // The key gate and the main screen are mutually exclusive. Nothing below runs while
        // locked, so reports and lastRunning freeze until a key is stored.
        mainContent.visibility = if (locked) View.GONE else View.VISIBLE
        if (locked) return

        val running = VpnState.running
        // A false→true edge of the running flag marks a fresh session. The report waits until
        // verification is over and an exit IP is known, so it fires once per session.
        if (running && !lastRunning) reportPending = true // fresh connection
        // once the exit IP has surfaced, send exactly one connected report
        if (running && reportPending && exitIp != null && !verifying) {
            reportPending = false
            Backend.sendReport(this, mapOf("auto" to "connected"))
        }
        // Edge running→true→false sends one report. advanceAttempt clears lastRunning after its
        // own connect_failed report so this branch stays silent.
        if (!running && lastRunning) {
            Backend.sendReport(this, mapOf(
                "auto" to (if (VpnState.error != null) "connect_failed" else "stopped"),
                "uptimeSec" to if (connectedAt > 0) ((SystemClock.elapsedRealtime() - connectedAt) / 1000).toInt() else 0))
            // fresh IP for the connect screen once the tunnel is gone
            handler.postDelayed({ myIp = null; lastMyIpAt = 0L }, 1500)
        }
        // The idle poll skips while myIp is set. Clearing it 1.5s after the stop makes the connect
        // screen fetch the address seen without the tunnel, instead of keeping one taken while it
        // was still up.
        lastRunning = running

        // Uptime counts from the first render that saw the tunnel running, not from verification.
        if (running && connectedAt == 0L) connectedAt = SystemClock.elapsedRealtime()
        if (!running) {
            connectedAt = 0L
            lastSampleAt = 0L
            lastIpProbeAt = 0L
            downBps = 0.0; upBps = 0.0
            exitIp = null; verified = false
        }
        // Once the tunnel is up or an error is set, the spinner flag is no longer needed. From
        // then on "connecting" is decided by running/verified alone.
        if (running || VpnState.error != null) busy = false
        // Connecting covers both the gap before the worker reports running and the verification
        // phase while running but unverified.
        val connecting = (busy && !running && VpnState.error == null) || (running && !verified)
        val green = running && verified // green only with a verified exit through our server

        statusText.text = when {
            green -> getString(R.string.status_connected)
            connecting -> getString(R.string.status_connecting)
            VpnState.error != null -> getString(R.string.status_error)
            else -> getString(R.string.status_off)
        }

        lockGlyph.setColorFilter(when {
            green -> getColor(R.color.vg_green)
            connecting -> getColor(R.color.vg_blue)
            else -> getColor(R.color.vg_secondary)
        })

        ipLine.text = when {
            running || connecting -> {
                // the exit IP shows only once verified; a dash until then
                val loc = location()
                val modeName = getString(if (modeId() == "regular") R.string.mode_regular else R.string.mode_residential)
                val locName = if (lang() == "ru") loc.nameRu else loc.nameEn
                // The exit IP stays a dash until verification matches it to the server.
                val shown = if (running && verified) (exitIp ?: "—") else "—"
                "${loc.flag} $locName · $modeName · ${getString(R.string.ip_prefix)} $shown"
            }
            // off or failed: the error, or your own address
            else -> VpnState.error ?: (getString(R.string.ip_prefix) + " " + (myIp ?: "—"))
        }

        // live numbers — only when truly connected
        statsRow.visibility = if (green) View.VISIBLE else View.GONE
        if (green) {
            val secs = ((SystemClock.elapsedRealtime() - connectedAt) / 1000).toInt()
            downText.text = "↓ " + fmtSpeed(downBps)
            upText.text = "↑ " + fmtSpeed(upBps)
            uptimeText.text = fmtUptime(secs)
        }
        recentText.text = label()

        // update banner while an update is pending
        if (Updater.pendingVersion != null) {
            updateBanner.text = getString(R.string.update_banner, Updater.pendingVersion)
            updateBanner.visibility = View.VISIBLE
        } else updateBanner.visibility = View.GONE

        // bottom action button: 3 states (connect red / connecting blue / connected green)
        actionBtn.text = getString(when {
            green -> R.string.action_disconnect
            connecting -> R.string.status_connecting
            else -> R.string.action_connect
        })
        actionBtn.backgroundTintList = ColorStateList.valueOf(when {
            green -> getColor(R.color.vg_green)
            connecting -> getColor(R.color.vg_blue)
            else -> getColor(R.color.vg_red)
        })
        actionBtn.setOnClickListener { toggle() }

        // per-server row buttons; only states that changed are re-applied
        for (rowButton in rowButtons) {
            val active = rowActive(rowButton.locId, rowButton.srv)
            // 2 = verified on this row, 1 = this row is starting or verifying, 0 = idle.
            val state = when {
                VpnState.running && verified && active -> 2
                active && (VpnState.running || connecting) -> 1
                else -> 0
            }
            val txt = getString(when (state) {
                1 -> R.string.status_connecting
                2 -> R.string.action_disconnect
                else -> R.string.action_connect
            })
            // Text and tint change together, so comparing the text is enough to skip unchanged
            // buttons.
            if (rowButton.view.text != txt) {
                rowButton.view.text = txt
                rowButton.view.backgroundTintList = ColorStateList.valueOf(when (state) {
                    1 -> getColor(R.color.vg_blue)
                    2 -> getColor(R.color.vg_green)
                    else -> getColor(R.color.vg_red)
                })
            }
        }

        // re-center only when the target changes, not on every tick
        val c = activeCoord()
        // Pair equality compares the coordinates, so the map recenters only when the target point
        // changes.
        if (centeredOn != c) {
            centeredOn = c
            map.controller.setCenter(GeoPoint(c.first, c.second))
        }
        map.invalidate()
    }

    /** Per-server connect button, with its row's location and server. */
    private class RowButton(val locId: String, val srv: Server, val view: TextView)
}
