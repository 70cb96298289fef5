/*
 * Stand-in for the TUN device, for runs under Robolectric: a shadow of VpnService.Builder,
 * registered for every run in src/test/resources/robolectric.properties. Robolectric's own Builder
 * can't take String addresses on the JVM and establishes no interface; this one takes them through
 * InetAddress and establishes a real file descriptor (a temp file) in place of the kernel's TUN.
 */
package com.ralrevex.vaskvpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses.add("$address/$prefixLength")
        return real.addAddress(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        return real.addRoute(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        return real.addDnsServer(InetAddress.getByName(address))
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE).also { lastTun = it }
    }

    companion object {
        /** The addresses given to Builders, and the last established descriptor. */
        val addresses = ArrayList<String>()
        var lastTun: ParcelFileDescriptor? = null
    }
}
