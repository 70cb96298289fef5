/*
 * Names a transport by id; every other setting is nullable and defaults to null, so callers set
 * only the fields they need.
 */
package com.ralrevex.vaskvpn

data class Transport(
    val id: String,
    val port: Int? = null,
    val password: String? = null,
    val obfs: String? = null,
    val sni: String? = null,
    val insecure: Boolean? = null,
    val host: String? = null,
    val path: String? = null,
)
