package com.ralrevex.vaskvpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import io.nekohasekai.libbox.InterfaceUpdateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class VpnWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = Server("nl-1", "Netherlands 1", "Нидерланды 1", "127.0.0.1", 8443,
        "0b5c8a52-7a4e-4c1e-9f5e-2d7c0c7c1a11", "pubkey", "ab12", "www.example.com")

    @Before
    fun reset() {
        VpnState.running = false
        VpnState.error = null
        ShadowTunBuilder.addresses.clear()
        ShadowTunBuilder.lastTun = null
    }

    private fun intent(action: String, config: String? = null) =
        Intent(context, VpnWorker::class.java).setAction(action).putExtra(VpnWorker.EXTRA_CONFIG, config)

    @Test
    fun startOpensTunAndStopOrCoreStopTearsItDown() {
        val config = ConfigBuilder.build(server, null, "reality")
        val controller = Robolectric.buildService(VpnWorker::class.java, intent(VpnWorker.ACTION_START, config))
            .create().startCommand(0, 1)
        assertTrue(VpnState.running)
        val tun = ShadowTunBuilder.lastTun!!
        assertTrue(tun.fileDescriptor.valid())
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowTunBuilder.addresses)

        controller.withIntent(intent(VpnWorker.ACTION_STOP)).startCommand(0, 2)
        assertFalse(VpnState.running)
        assertFalse(tun.fileDescriptor.valid())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        // the core's own stop takes the same path; a second start gets a new TUN
        controller.withIntent(intent(VpnWorker.ACTION_START, config)).startCommand(0, 3)
        val second = ShadowTunBuilder.lastTun!!
        assertTrue(VpnState.running && second !== tun)
        controller.get().serviceStop()
        assertFalse(VpnState.running)
        assertFalse(second.fileDescriptor.valid())
    }

    @Test
    fun refusedConfigLeavesErrorAndNoTunnel() {
        Robolectric.buildService(VpnWorker::class.java, intent(VpnWorker.ACTION_START, "{\"inbounds\":[]}"))
            .create().startCommand(0, 1)
        assertEquals("missing tun inbound", VpnState.error)
        assertFalse(VpnState.running)
        assertNull(ShadowTunBuilder.lastTun)
    }

    private fun addNetwork(id: Int, transport: Int, iface: String): Network {
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java)!!)
        val network = ShadowNetwork.newInstance(id)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        cm.setNetworkCapabilities(network, caps)
        cm.setLinkProperties(network, LinkProperties().apply { interfaceName = iface })
        return network
    }

    @Test
    fun underlyingInterfaceSkipsVpnAndMonitorPushesIt() {
        addNetwork(10, NetworkCapabilities.TRANSPORT_VPN, "tun0")
        addNetwork(11, NetworkCapabilities.TRANSPORT_WIFI, "lo")
        assertEquals("lo", VpnWorker.underlyingInterface(context))

        val pushed = ArrayList<String>()
        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
                pushed.add("$name#$index expensive=$isExpensive")
            }
            override fun updateNetworkPath(path: String) {}
        }
        val worker = Robolectric.buildService(VpnWorker::class.java).create().get()
        worker.startDefaultInterfaceMonitor(listener)
        // The network lacks NOT_METERED, so it is pushed as expensive.
        assertEquals(listOf("lo#" + java.net.NetworkInterface.getByName("lo").index + " expensive=true"), pushed)
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java)!!)
        assertEquals(1, cm.networkCallbacks.size)
        worker.closeDefaultInterfaceMonitor(listener)
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun getInterfacesReportsLoopbackUp() {
        val worker = Robolectric.buildService(VpnWorker::class.java).create().get()
        val all = worker.getInterfaces()
        var lo: io.nekohasekai.libbox.NetworkInterface? = null
        while (all.hasNext()) all.next().takeIf { it.name == "lo" }?.let { lo = it }
        assertEquals(0x5, lo!!.flags and 0x5)
        assertEquals(3, lo!!.type)
    }
}
