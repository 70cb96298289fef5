/*
 * Hands a fixed list of libbox interface records to libbox through its iterator interface, one at
 * a time, in list order.
 */
package com.ralrevex.vaskvpn

import io.nekohasekai.libbox.NetworkInterfaceIterator

internal class SnapshotInterfaceIterator(
    private val snapshot: List<io.nekohasekai.libbox.NetworkInterface>,
) : NetworkInterfaceIterator {
    private var i = 0
    override fun hasNext(): Boolean = i < snapshot.size
    override fun next(): io.nekohasekai.libbox.NetworkInterface = snapshot[i++]
}
