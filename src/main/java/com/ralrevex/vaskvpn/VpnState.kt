package com.ralrevex.vaskvpn

/**
 * Static holder shared by VpnWorker and the screen. Both sides write it from their own threads,
 * hence volatile.
 */
object VpnState {
    @Volatile var running = false
    @Volatile var error: String? = null
    @Volatile var exitIp: String? = null
    @Volatile var serverLabel: String? = null
    @Volatile var startedAtMs = 0L
    @Volatile var transport: String? = null
}
