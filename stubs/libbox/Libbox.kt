/*
 * Stand-in for the VPN core library io.nekohasekai.libbox (sing-box's Go engine bound for Android).
 * No registry serves it and its engine can't run on the JVM, so this file holds just the types and
 * members that VpnWorker, SnapshotInterfaceIterator and SnapshotStringIterator use. The command
 * server reads the config's tun inbound, drives the platform as the core would (default-interface
 * monitor, interface list, openTun) and logs each step on one line under the tag "libbox". It moves
 * no traffic and serves no Clash API.
 */
package io.nekohasekai.libbox

import android.util.Log
import org.json.JSONObject
import java.net.InetAddress

interface StringIterator {
    fun hasNext(): Boolean
    fun len(): Int
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var index = 0
    var name = ""
    var mtu = 0
    var flags = 0
    var type = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var gateway: StringIterator? = null
    private var metered = false
    fun setMetered(value: Boolean) { metered = value }
    fun isMetered() = metered
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
    fun updateNetworkPath(path: String)
}

class ConnectionOwner {
    var userId = 0
    var userName = ""
    var processPath = ""
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address() = address
    fun prefix() = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

class TunOptions(
    val mtu: Int,
    val inet4Address: RoutePrefixIterator?,
    val inet6Address: RoutePrefixIterator?,
    val dnsServerAddress: StringIterator?,
)

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var logMaxLines = 0L
    var appVersion = ""
    var appMarketingVersion = ""
    var platformMetadata = ""
    private var debug = false
    fun setDebug(value: Boolean) { debug = value }
}

class OverrideOptions
interface BridgeOptions
interface BridgeSession
interface LocalDNSTransport
interface NeighborUpdateListener
interface Notification
interface PlatformUser
interface ShellSession
interface SystemProxyStatus
interface WIFIState

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport?
    fun usePlatformBridge(): Boolean
    fun checkPlatformShell()
    fun openShellSession(
        user: PlatformUser?,
        command: String?,
        environ: StringIterator?,
        term: String?,
        rows: Int,
        cols: Int,
    ): ShellSession
    fun lookupUser(username: String?): PlatformUser?
    fun lookupSFTPServer(): String
    fun registerMyInterface(name: String?)
    fun triggerNativeCrash()
    fun writeDebugMessage(message: String?)
    fun useProcFS(): Boolean
    fun readSystemSSHHostKey(): String
    fun tailscaleHostname(): String
    fun usePlatformShell(): Boolean
    fun createBridge(options: BridgeOptions?): BridgeSession
    fun sendNotification(notification: Notification?)
    fun startNeighborMonitor(listener: NeighborUpdateListener?)
    fun closeNeighborMonitor(listener: NeighborUpdateListener?)
    fun connectSSHAgent(): Int
}

interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
    fun getSystemProxyStatus(): SystemProxyStatus?
    fun setSystemProxyEnabled(enabled: Boolean)
    fun cancelNotification(identifier: String?, type: Int)
}

object Libbox {
    private const val TAG = "libbox"

    @JvmStatic
    fun setup(options: SetupOptions) {
        // Only logs two of the options; the paths, log line limit and debug flag are kept or
        // applied nowhere here, whereas libbox's setup uses them to prepare its base and working
        // directories.
        Log.i(TAG, "setup base=${options.basePath} version=${options.appMarketingVersion}")
    }

    @JvmStatic
    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface) =
        CommandServer(handler, platform)

    internal fun log(message: String) {
        Log.i(TAG, message)
    }
}

class CommandServer internal constructor(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var started = false
    private var monitor: InterfaceUpdateListener? = null
    private var tunFd = -1

    fun start() {
        // Only sets a flag and logs; no command socket is opened, unlike libbox, whose command
        // server listens for client connections once started.
        started = true
        Libbox.log("command server started")
    }

    /** Parses the config and brings the tun up through the platform; a config without a tun inbound is refused. */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds")
        // The refusal of a config without a tun inbound differs from the sing-box core, which can
        // run a config whose inbounds are all non-tun and then never calls openTun.
        val tun = (0 until (inbounds?.length() ?: 0)).map { inbounds!!.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" }
            ?: throw IllegalArgumentException("missing tun inbound")
        val addresses = tun.optJSONArray("address")
        val prefixes = (0 until (addresses?.length() ?: 0)).map {
            val cidr = addresses!!.getString(it)
            RoutePrefix(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
        }
        val (inet6, inet4) = prefixes.partition { it.address().contains(':') }
        // the tun's DNS server is the address after the tun's own, where the core answers DNS
        val dns = inet4.firstOrNull()?.let { nextAddress(it.address()) }
        val tunOptions = TunOptions(
            mtu = tun.optInt("mtu", 9000),
            inet4Address = prefixIterator(inet4),
            inet6Address = prefixIterator(inet6),
            dnsServerAddress = stringIterator(listOfNotNull(dns)),
        )
        Libbox.log("tun inbound: inet4=${inet4.map { it.address() }} inet6=${inet6.map { it.address() }} mtu=${tunOptions.mtu} dns=$dns")

        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) =
                Libbox.log("default interface: $name index=$index expensive=$isExpensive constrained=$isConstrained")
            override fun updateNetworkPath(path: String) = Libbox.log("network path: $path")
        }
        monitor = listener
        platform.startDefaultInterfaceMonitor(listener)

        val interfaces = platform.getInterfaces()
        while (interfaces.hasNext()) {
            val ni = interfaces.next()
            Libbox.log("interface: ${ni.name} index=${ni.index} flags=0x${Integer.toHexString(ni.flags)} type=${ni.type} " +
                "addresses=${drain(ni.addresses)} dns=${drain(ni.dnsServer)} gateway=${drain(ni.gateway)} metered=${ni.isMetered()}")
        }

        tunFd = platform.openTun(tunOptions)
        Libbox.log("tun open: fd=$tunFd")
    }

    fun closeService() {
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
        tunFd = -1
        Libbox.log("service closed")
    }

    fun close() {
        started = false
        Libbox.log("command server closed")
    }

    private fun nextAddress(address: String): String {
        val bytes = InetAddress.getByName(address).address
        for (i in bytes.indices.reversed()) {
            bytes[i] = (bytes[i] + 1).toByte()
            if (bytes[i] != 0.toByte()) break
        }
        return InetAddress.getByAddress(bytes).hostAddress!!
    }

    private fun drain(values: StringIterator?): List<String> {
        val out = ArrayList<String>()
        while (values != null && values.hasNext()) out.add(values.next())
        return out
    }

    private fun stringIterator(values: List<String>) = object : StringIterator {
        private var i = 0
        override fun hasNext() = i < values.size
        override fun len() = values.size
        override fun next() = values[i++]
    }

    private fun prefixIterator(values: List<RoutePrefix>) = object : RoutePrefixIterator {
        private var i = 0
        override fun hasNext() = i < values.size
        override fun next() = values[i++]
    }
}
