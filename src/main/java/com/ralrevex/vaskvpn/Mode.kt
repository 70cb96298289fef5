/*
 * Groups a mode id, an availability flag and the servers it offers.
 */
package com.ralrevex.vaskvpn

data class Mode(
    val id: String,
    val available: Boolean,
    val servers: List<Server>
)
