/*
 * Runs a VPN service that hosts a libbox command server and acts as that server's platform layer.
 * Start and stop intents drive startCore and stopCore. startCore prepares libbox's directories,
 * creates the server with this object in both roles, then loads the config string. libbox then
 * calls back into openTun to build the tunnel, into startDefaultInterfaceMonitor to follow the
 * non-VPN network, and into getInterfaces for a snapshot of host interfaces. The fields hold the
 * live state that stopCore and teardownInterfaceMonitor release, and VpnState mirrors running,
 * error and exit IP.
 */
package com.ralrevex.vaskvpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * VASK VPN — VpnService wrapping the libbox CommandServer.
 *
 *  - actions: "com.ralrevex.vaskvpn.START" (extra "config" = sing-box config) and
 *    "com.ralrevex.vaskvpn.STOP".
 *  - Reflects live state into the static holder: VpnState.running / .error / .exitIp.
 *
 * VpnWorker itself implements BOTH libbox [PlatformInterface]
 * (openTun / default-interface monitor / …) AND [CommandServerHandler]
 * (serviceStop / …). CommandServer.start() + startOrReloadService() bring the
 * service up; closeService() tears it down.
 */
class VpnWorker : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Descriptor returned by establish in openTun; while it is non-null, openTun refuses to build
     * another tunnel until stopCore clears it.
     */
    private var tunPfd: ParcelFileDescriptor? = null
    /**
     * Set only by startDefaultInterfaceMonitor; pushUnderlying and push do nothing while it is
     * null.
     */
    private var cm: ConnectivityManager? = null
    /**
     * Receiver for default-interface updates; push returns early without it, and teardown clears
     * it so late callbacks stop reporting.
     */
    private var ifaceListener: InterfaceUpdateListener? = null
    /**
     * Kept so teardownInterfaceMonitor can unregister the exact callback object that was
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Created in startCore and nulled by stopCore after closeService and close.
     */
    private var server: CommandServer? = null

    /**
     * Any other action, or a null intent, falls through to START_NOT_STICKY without touching
     * state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopCore()
                stopSelf()
            }
            ACTION_START -> {
                // A repeated start while running is ignored, so no second server or tunnel is
                // built.
                if (VpnState.running) return START_STICKY
                val config = intent.getStringExtra(EXTRA_CONFIG)
                // A start intent without a config stops the service and leaves VpnState as it was.
                if (config == null) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Cleared before the attempt so that error and exit IP describe only this start.
                VpnState.error = null
                VpnState.exitIp = null
                try {
                    startCore(config)
                    // running becomes true only after startCore returns without throwing.
                    VpnState.running = true
                } catch (e: Exception) {
                    // Falls back to the exception's class name when the message is null, so error
                    // is non-null after any failed start; stopCore then releases whatever
                    // startCore had already created.
                    VpnState.error = e.message ?: e.javaClass.simpleName
                    VpnState.running = false
                    stopCore()
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Creates the vask, working and tmp directories (mkdirs leaves existing ones alone), calls
     * Libbox.setup, then creates, starts and loads the server. Any exception propagates to
     * onStartCommand.
     */
    private fun startCore(config: String) {
        val base = File(filesDir, "vask").apply { mkdirs() }
        val setup = SetupOptions().apply {
            basePath = base.path
            workingPath = File(base, "working").apply { mkdirs() }.path
            tempPath = File(base, "tmp").apply { mkdirs() }.path
            logMaxLines = 500L
            setDebug(false)
            appVersion = "1"
            appMarketingVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
            platformMetadata = "vask-vpn-android"
        }
        Libbox.setup(setup)
        // this is passed for both arguments because the class implements both PlatformInterface
        // and CommandServerHandler, so tunnel, monitor and stop callbacks all land here.
        val srv = Libbox.newCommandServer(this, this)
        // Stored before start() so stopCore can close the server even if start or
        // startOrReloadService throws.
        server = srv
        srv.start()
        // OverrideOptions() empty — the config is used exactly as given.
        srv.startOrReloadService(config, OverrideOptions())
    }

    /**
     * Shared teardown for stop intents, failed starts, serviceStop and onDestroy. Each closing
     * step is null-checked or wrapped in try/catch, so a second call, or a call with nothing
     * running, only resets state.
     */
    private fun stopCore() {
        VpnState.running = false
        VpnState.exitIp = null
        try {
            // Close failures are swallowed so the server and monitor cleanup below still run.
            tunPfd?.close()
        } catch (_: Exception) {}
        tunPfd = null
        // closeService first (clean service shutdown), then close the server.
        try { server?.closeService() } catch (e: Exception) { Log.w("VASK", "closeService: ${e.message}") }
        // A separate try, so a failing closeService does not skip closing the server.
        try { server?.close() } catch (e: Exception) { Log.w("VASK", "close: ${e.message}") }
        try {
            tunPfd?.fileDescriptor?.let { fd ->
                if (fd.valid()) tunPfd?.close()
            }
        } catch (e: Exception) { Log.w("VASK", "close tun: ${e.message}") }
        server = null
        // Unregisters the network callback; cm is left set.
        teardownInterfaceMonitor()
    }

    /**
     * Releases the tunnel, server and callback when the system destroys the service without a STOP
     * intent.
     */
    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    // ───────────── libbox PlatformInterface · TUN ─────────────

    override fun openTun(options: TunOptions): Int {
        // A second openTun while a descriptor is held fails instead of opening a second tunnel.
        if (tunPfd != null) throw Exception("tunnel already established")

        // The session name is the label Android shows for this VPN connection.
        val builder = Builder()
            .setSession("Vask VPN")
            .setMtu(options.mtu)

        // Each option list is nullable; null adds nothing, otherwise every entry is consumed until
        // hasNext is false.
        options.dnsServerAddress?.let { dns ->
            while (dns.hasNext()) builder.addDnsServer(dns.next())
        }
        options.inet4Address?.let { addrs ->
            while (addrs.hasNext()) {
                val r = addrs.next()
                // Address and prefix length are passed straight from libbox's options to the
                // builder.
                builder.addAddress(r.address(), r.prefix())
            }
        }
        options.inet6Address?.let { addrs ->
            while (addrs.hasNext()) {
                val r = addrs.next()
                builder.addAddress(r.address(), r.prefix())
            }
        }
        // Fixed default routes for both IPv4 and IPv6 send all traffic into the tunnel; no route
        // lists from TunOptions are read here.
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)

        // establish returns null when the app lacks VPN permission, which surfaces here as an
        // exception to libbox.
        val pfd = builder.establish()
            ?: throw Exception("VPN profile refused")
        tunPfd = pfd
        // Returns the raw fd number, while tunPfd keeps ownership so that stopCore is the one that
        // closes it.
        return pfd.fd
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun autoDetectInterfaceControl(fd: Int) {
        // VpnService.protect keeps this socket's traffic off the tunnel so it leaves through the
        // underlying network instead of looping back in.
        protect(fd)
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // No owner lookup is done: every connection gets userId -1 and empty name and path.
        val out = ConnectionOwner()
        out.userId = -1
        out.userName = ""
        out.processPath = ""
        return out
    }

    /**
     * Pushes the current best network right away, so libbox has a default interface before any
     * callback fires, then registers for changes. A failed registration is swallowed, leaving only
     * that initial push.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        ifaceListener = listener
        cm = getSystemService(ConnectivityManager::class.java)
        pushUnderlying()

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Available, capability and link changes report that network directly; onLost rescans
            // instead, since the lost network can no longer be queried.
            override fun onAvailable(network: Network) = push(network)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = push(network)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = push(network)
            override fun onLost(network: Network) = pushUnderlying()
        }
        networkCallback = callback
        // A request with several transport types matches a network on any of them, so this covers
        // internet-capable Wi-Fi, cellular or ethernet.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
        try {
            cm?.registerNetworkCallback(req, callback)
        } catch (_: Exception) {}
    }

    /**
     * Ignores the listener argument and tears down whatever monitor is stored.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        teardownInterfaceMonitor()
    }

    /**
     * Picks the first non-VPN internet network on Wi-Fi, cellular or ethernet, else the first
     * other non-VPN internet network. For example, with [VPN, Bluetooth, Wi-Fi], the VPN is
     * skipped, Bluetooth becomes the fallback and Wi-Fi is selected.
     */
    private fun pushUnderlying() {
        val mgr = cm ?: return
        var selected: Network? = null
        var fallback: Network? = null
        for (candidate in mgr.allNetworks) {
            val caps = mgr.getNetworkCapabilities(candidate) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                selected = candidate
                break
            }
            if (fallback == null) fallback = candidate
        }
        // When neither was found, nothing is pushed.
        push(selected ?: fallback ?: return)
    }

    /**
     * Reports a network to libbox as the default interface. Any missing piece (caps, link
     * properties, name, index) or any exception drops the update silently.
     */
    private fun push(network: Network) {
        val mgr = cm ?: return
        val listener = ifaceListener ?: return
        try {
            val caps = mgr.getNetworkCapabilities(network) ?: return
            // Skips VPN networks so the tunnel itself is never reported as the underlying
            // interface.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            val lp = mgr.getLinkProperties(network) ?: return
            val name = lp.interfaceName ?: return
            // The kernel interface index comes from java.net.NetworkInterface, looked up by the
            // name that LinkProperties gives.
            val netIf = NetworkInterface.getByName(name) ?: return
            val idx = netIf.index
            // Only positive indices are reported.
            if (idx <= 0) return
            // Before Android Q, expensive is always false; from Q on it is true when the network
            // lacks NOT_METERED.
            val expensive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            listener.updateDefaultInterface(name, idx, expensive, false)
            // Path key is name plus index, e.g. "wlan0#30", so it changes when either changes.
            listener.updateNetworkPath("$name#$idx")
        } catch (_: Exception) {}
    }

    /**
     * A failed unregister, e.g. of a callback that never registered, is ignored; the fields are
     * cleared either way.
     */
    private fun teardownInterfaceMonitor() {
        try {
            networkCallback?.let { cb -> cm?.unregisterNetworkCallback(cb) }
        } catch (_: Exception) {}
        networkCallback = null
        ifaceListener = null
    }

    // ───────────── libbox PlatformInterface · discovery ─────────────

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Works in two phases: it first builds name-keyed maps from ConnectivityManager, then
        // walks the Java interfaces and joins them by name. An exception ends a phase early, and
        // whatever was collected so far is still used.
        val result = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        val mgr = getSystemService(ConnectivityManager::class.java)
        val capsByName = HashMap<String, NetworkCapabilities>()
        val dnsByName = HashMap<String, List<String>>()
        val gatewayByName = HashMap<String, List<String>>()
        try {
            // A null manager throws inside this try, which leaves every map empty; each interface
            // then gets type 3, metered false and empty DNS and gateway lists.
            for (network in mgr!!.allNetworks) {
                val caps = mgr.getNetworkCapabilities(network) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val lp = mgr.getLinkProperties(network) ?: continue
                val name = lp.interfaceName ?: continue
                // Keyed by interface name so the loop below can join on netIf.name. A later network
                // with the same name overwrites an earlier one.
                capsByName[name] = caps
                // DNS entries without a host address are dropped.
                dnsByName[name] = lp.dnsServers.mapNotNull { it.hostAddress }
                // Only gateways of default routes count as gateways.
                gatewayByName[name] = lp.routes
                    .filter { it.isDefaultRoute }
                    .mapNotNull { it.gateway?.hostAddress }
            }
        } catch (_: Exception) {}

        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val netIf = ifaces.nextElement()
                // Down interfaces are skipped, which is why IFF_UP is always set below.
                if (!netIf.isUp) continue
                val ni = io.nekohasekai.libbox.NetworkInterface()
                ni.index = netIf.index
                ni.name = netIf.name
                // If reading the MTU throws, 1500 is used instead.
                ni.mtu = try { netIf.mtu } catch (_: Exception) { 1500 }

                // Bits are OR'd together; e.g. an up loopback that supports multicast gives 0x4 or
                // 0x10 or 0x1 = 0x15.
                ni.flags = (if (netIf.isLoopback) OsConst.IFF_LOOPBACK else 0) or
                    (if (netIf.isPointToPoint) OsConst.IFF_POINTOPOINT else 0) or
                    (if (netIf.supportsMulticast()) OsConst.IFF_MULTICAST else 0) or
                    OsConst.IFF_UP

                val addrs = ArrayList<String>()
                for (ifaceAddr in netIf.interfaceAddresses) {
                    val inet = ifaceAddr.address
                    // Loopback addresses are dropped, but the interface itself is still listed.
                    if (inet.isLoopbackAddress) continue
                    val host = inet.hostAddress ?: continue
                    // The IPv6 zone suffix is stripped, so "fe80::1%wlan0" with prefix 64 becomes
                    // "fe80::1/64"; an IPv6 host that is empty before the '%' is skipped.
                    if (inet is Inet6Address && host.substringBefore('%').isEmpty()) continue
                    addrs.add(host.substringBefore('%') + "/" + ifaceAddr.networkPrefixLength)
                }
                ni.addresses = StringArray(addrs)

                // Interfaces with no matching ConnectivityManager network get null caps: type 3,
                // empty DNS and gateway, and metered false.
                val caps = capsByName[netIf.name]
                // Interface type: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other.
                ni.type = when {
                    caps == null -> 3
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                ni.dnsServer = StringArray(dnsByName[netIf.name] ?: emptyList())
                ni.gateway = StringArray(gatewayByName[netIf.name] ?: emptyList())
                // Unlike push, this metered check has no SDK version gate.
                ni.setMetered(
                    caps != null &&
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                )
                result.add(ni)
            }
        } catch (_: Exception) {}

        // The snapshot is taken at call time; later network changes need another getInterfaces
        // call.
        return SnapshotInterfaceIterator(result)
    }

    /**
     * Wraps a list in a SnapshotStringIterator; it is named like a constructor only for
     * readability at call sites.
     */
    private fun StringArray(values: List<String>): StringIterator = SnapshotStringIterator(values)

    /**
     * The members below give fixed answers; shell, SFTP, SSH host key, bridge and SSH agent
     * requests throw "not supported".
     */
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun usePlatformBridge() = false
    /**
     * Return type Nothing: every call throws.
     */
    override fun checkPlatformShell(): Nothing {
        throw Exception("not supported")
    }
    override fun openShellSession(
        user: PlatformUser?,
        command: String?,
        environ: StringIterator?,
        term: String?,
        rows: Int,
        cols: Int,
    ): ShellSession {
        throw Exception("not supported")
    }
    override fun lookupUser(username: String?): PlatformUser? = null
    override fun lookupSFTPServer(): String = throw Exception("not supported")
    override fun registerMyInterface(name: String?) {}
    override fun triggerNativeCrash() {}
    override fun writeDebugMessage(message: String?) {}
    override fun useProcFS() = true
    override fun readSystemSSHHostKey(): String = throw Exception("not supported")
    override fun tailscaleHostname(): String = ""
    override fun usePlatformShell() = false
    override fun createBridge(options: BridgeOptions?): BridgeSession = throw Exception("not supported")
    override fun getSystemProxyStatus(): SystemProxyStatus? = null
    override fun setSystemProxyEnabled(enabled: Boolean) {}

    override fun sendNotification(notification: Notification?) {}
    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun connectSSHAgent(): Int = throw Exception("not supported")
    override fun serviceReload() {}
    override fun cancelNotification(identifier: String?, type: Int) {}

    /**
     * libbox's stop request runs the same teardown as a STOP intent.
     */
    override fun serviceStop() {
        stopCore()
        stopSelf()
    }

    /**
     * onStartCommand matches these exact action and extra strings.
     */
    companion object {
        const val ACTION_START = "com.ralrevex.vaskvpn.START"
        const val ACTION_STOP = "com.ralrevex.vaskvpn.STOP"
        const val EXTRA_CONFIG = "config"

        /**
         * Bit values combined into the flags field in getInterfaces.
         */
        private object OsConst {
            const val IFF_UP = 0x1
            const val IFF_LOOPBACK = 0x4
            const val IFF_POINTOPOINT = 0x8
            const val IFF_MULTICAST = 0x10
        }

        /**
         * Can be called without a running service. It uses the same preference order as
         * pushUnderlying but returns the interface name. Networks without link properties or an
         * interface name are skipped before preference is judged. Returns null on no match or on
         * any exception.
         */
        fun underlyingInterface(context: Context): String? {
            return try {
                val mgr = context.getSystemService(ConnectivityManager::class.java)
                var preferred: String? = null
                var fallback: String? = null
                // A null manager yields an empty loop, so the result is null.
                for (n in mgr?.allNetworks ?: emptyArray()) {
                    val caps = mgr?.getNetworkCapabilities(n) ?: continue
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                    val lp = mgr?.getLinkProperties(n) ?: continue
                    val name = lp.interfaceName ?: continue
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        preferred = name
                        break
                    }
                    if (fallback == null) fallback = name
                }
                preferred ?: fallback
            } catch (_: Exception) {
                null
            }
        }
    }
}
