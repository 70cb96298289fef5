package com.ralrevex.vaskvpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server catalog. Never empty: the built-in locations stand until a refresh replaces them.
 */
object Catalog {
    @Volatile var locations: List<Location> = listOf(
        builtIn("usa", "USA", "США", "🇺🇸"),
        builtIn("netherlands", "Netherlands", "Нидерланды", "🇳🇱"),
        builtIn("russia", "Russia", "Россия", "🇷🇺"),
    )

    private fun builtIn(id: String, nameEn: String, nameRu: String, flag: String) =
        Location(id, nameEn, nameRu, flag, listOf("regular", "residential").associateWith { Mode(it, true, emptyList()) })

    /**
     * Fetches the catalog for this key. True only when it replaced a different list; without a key,
     * on any failure, or for an empty catalog it returns false and keeps the list.
     */
    fun refresh(context: Context, key: String?): Boolean {
        if (key.isNullOrBlank()) return false
        return try {
            val (code, text) = Backend.request("/catalog?" + Backend.query(context, key))
            if (code != 200) return false
            val fresh = JSONObject(text).getJSONArray("locations").objects().map(::location)
            if (fresh.isEmpty() || fresh == locations) return false
            locations = fresh
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun location(o: JSONObject) = Location(
        o.getString("id"), o.getString("nameEn"), o.getString("nameRu"), o.getString("flag"),
        o.getJSONArray("modes").objects().map { m ->
            Mode(m.getString("id"), m.getBoolean("available"), m.getJSONArray("servers").objects().map(::server))
        }.associateBy { it.id },
    )

    private fun server(o: JSONObject) = Server(
        o.getString("label"), o.getString("nameEn"), o.getString("nameRu"), o.getString("host"), o.getInt("port"),
        o.getString("uuid"), o.getString("publicKey"), o.getString("shortId"), o.getString("serverName"),
        online = if (o.isNull("online")) null else o.getBoolean("online"),
        transports = o.optJSONArray("transports")?.objects()?.map(::transport) ?: emptyList(),
        exitIp = o.str("exitIp"),
    )

    private fun transport(o: JSONObject) = Transport(
        o.getString("id"),
        port = if (o.isNull("port")) null else o.getInt("port"),
        password = o.str("password"),
        obfs = o.str("obfs"),
        sni = o.str("sni"),
        insecure = if (o.isNull("insecure")) null else o.getBoolean("insecure"),
        host = o.str("host"),
        path = o.str("path"),
    )

    private fun JSONObject.str(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
