/*
 * Describes one server's address, keys and English and Russian names; online, transports and
 * exitIp default to null or empty, so callers may leave them out.
 */
package com.ralrevex.vaskvpn

data class Server(
    val label: String,
    val nameEn: String,
    val nameRu: String,
    val host: String,
    val port: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val serverName: String,
    val online: Boolean? = null,
    val transports: List<Transport> = emptyList(),
    val exitIp: String? = null,
)
