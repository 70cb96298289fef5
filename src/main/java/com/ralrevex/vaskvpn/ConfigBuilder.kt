package com.ralrevex.vaskvpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * The core's config (sing-box format) for one server and transport: a tun inbound, the proxy
 * outbound, a direct outbound, a route that sends everything to the proxy, and the Clash API that
 * pollStats reads.
 */
object ConfigBuilder {
    /**
     * transport is "reality", "hy2" or "ws". The server's Transport entry of that id gives the
     * outbound's fields; its null fields are left out, and a transport that the server lists in no
     * entry falls back to the server's own fields. A non-null iface binds the proxy to it, so the
     * tunnel escapes through the underlying interface.
     */
    fun build(server: Server, iface: String?, transport: String): String {
        val t = server.transports.firstOrNull { it.id == transport }
        val port = t?.port ?: server.port
        val sni = t?.sni ?: server.serverName
        val proxy = JSONObject().put("tag", "proxy").put("server", server.host).put("server_port", port)
        when (transport) {
            "hy2" -> proxy.put("type", "hysteria2")
                .put("password", t?.password ?: server.uuid)
                .put("obfs", t?.obfs?.let { JSONObject().put("type", "salamander").put("password", it) })
                .put("tls", JSONObject().put("enabled", true).put("server_name", sni).put("insecure", t?.insecure))
            "ws" -> proxy.put("type", "vless")
                .put("uuid", server.uuid)
                .put("tls", JSONObject().put("enabled", true).put("server_name", sni))
                .put("transport", JSONObject().put("type", "ws").put("path", t?.path)
                    .put("headers", t?.host?.let { JSONObject().put("Host", it) }))
            else -> proxy.put("type", "vless")
                .put("uuid", server.uuid)
                .put("tls", JSONObject().put("enabled", true).put("server_name", server.serverName)
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", JSONObject().put("enabled", true)
                        .put("public_key", server.publicKey).put("short_id", server.shortId)))
        }
        proxy.put("bind_interface", iface)

        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 9000)
            .put("auto_route", true)
        return JSONObject()
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("final", "proxy"))
            .put("experimental", JSONObject().put("clash_api", JSONObject().put("external_controller", "127.0.0.1:9097")))
            .toString()
    }
}
