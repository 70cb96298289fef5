package com.ralrevex.vaskvpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {
    private val server = Server("nl-1", "Netherlands 1", "Нидерланды 1", "127.0.0.1", 8443, "uuid-1", "pubkey", "ab12",
        "www.example.com", transports = listOf(
            Transport("hy2", port = 9443, password = "secret", obfs = "salty", sni = "hy.example.com", insecure = true),
            Transport("ws", port = 2053, host = "cdn.example.com", path = "/tunnel"),
        ))

    private fun config(transport: String, iface: String? = null) = JSONObject(ConfigBuilder.build(server, iface, transport))
    private fun proxy(transport: String, iface: String? = null) = config(transport, iface).getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun realityOutboundUsesServerFieldsAndRoutesEverythingToIt() {
        val root = config("reality", "wlan0")
        val proxy = root.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", proxy.getString("type"))
        assertEquals(8443, proxy.getInt("server_port"))
        assertEquals("uuid-1", proxy.getString("uuid"))
        val tls = proxy.getJSONObject("tls")
        assertEquals("www.example.com", tls.getString("server_name"))
        assertEquals("pubkey", tls.getJSONObject("reality").getString("public_key"))
        assertEquals("ab12", tls.getJSONObject("reality").getString("short_id"))
        assertEquals("wlan0", proxy.getString("bind_interface"))
        assertEquals("direct", root.getJSONArray("outbounds").getJSONObject(1).getString("type"))
        assertEquals("tun", root.getJSONArray("inbounds").getJSONObject(0).getString("type"))
        assertEquals("proxy", root.getJSONObject("route").getString("final"))
        assertEquals("127.0.0.1:9097", root.getJSONObject("experimental").getJSONObject("clash_api").getString("external_controller"))
    }

    @Test
    fun hy2OutboundTakesItsTransportEntry() {
        val proxy = proxy("hy2")
        assertEquals("hysteria2", proxy.getString("type"))
        assertEquals(9443, proxy.getInt("server_port"))
        assertEquals("secret", proxy.getString("password"))
        assertEquals("salamander", proxy.getJSONObject("obfs").getString("type"))
        assertEquals("salty", proxy.getJSONObject("obfs").getString("password"))
        assertEquals("hy.example.com", proxy.getJSONObject("tls").getString("server_name"))
        assertEquals(true, proxy.getJSONObject("tls").getBoolean("insecure"))
        assertFalse(proxy.has("bind_interface"))
    }

    @Test
    fun wsOutboundLeavesOutNullFields() {
        val proxy = proxy("ws")
        assertEquals("vless", proxy.getString("type"))
        assertEquals(2053, proxy.getInt("server_port"))
        assertEquals("/tunnel", proxy.getJSONObject("transport").getString("path"))
        assertEquals("cdn.example.com", proxy.getJSONObject("transport").getJSONObject("headers").getString("Host"))
        // no sni in the entry: the server's own name
        assertEquals("www.example.com", proxy.getJSONObject("tls").getString("server_name"))
    }

    @Test
    fun transportWithoutEntryFallsBackToServerFields() {
        val bare = JSONObject(ConfigBuilder.build(server.copy(transports = emptyList()), null, "hy2"))
            .getJSONArray("outbounds").getJSONObject(0)
        assertEquals(8443, bare.getInt("server_port"))
        assertEquals("uuid-1", bare.getString("password"))
        assertFalse(bare.has("obfs"))
        assertFalse(bare.getJSONObject("tls").has("insecure"))
    }
}
