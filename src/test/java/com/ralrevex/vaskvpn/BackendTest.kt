package com.ralrevex.vaskvpn

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = TestService()

    @After
    fun stop() = service.close()

    @Test
    fun catalogRefreshFillsDefaultsAndReportsOnlyChanges() {
        val builtIn = Catalog.locations
        assertFalse(Catalog.refresh(context, null))
        service.answer("/catalog", 500)
        assertFalse(Catalog.refresh(context, "ABCD-EFGH-JKLM-NPQR"))
        assertEquals(builtIn, Catalog.locations)

        service.answer("/catalog", 200, """{"locations":[{"id":"netherlands","nameEn":"Netherlands","nameRu":"Нидерланды",
            "flag":"NL","modes":[{"id":"regular","available":true,"servers":[{"label":"nl-1","nameEn":"Amsterdam",
            "nameRu":"Амстердам","host":"127.0.0.1","port":8443,"uuid":"u","publicKey":"p","shortId":"s",
            "serverName":"www.example.com","transports":[{"id":"hy2","port":9443}]}]}]}]}""")
        assertTrue(Catalog.refresh(context, "ABCD-EFGH-JKLM-NPQR"))
        val server = Catalog.locations.single().modes.getValue("regular").servers.single()
        assertEquals(Server("nl-1", "Amsterdam", "Амстердам", "127.0.0.1", 8443, "u", "p", "s", "www.example.com",
            transports = listOf(Transport("hy2", port = 9443))), server)
        assertFalse(Catalog.refresh(context, "ABCD-EFGH-JKLM-NPQR"))
        assertEquals(listOf("/catalog", "/catalog", "/catalog"), service.requests.map { it.first })
        Catalog.locations = builtIn
    }

    @Test
    fun reportWithoutForceWithin30sIsDropped() {
        Backend.sendReport(context, mapOf("n" to 1), force = true)
        Backend.sendReport(context, mapOf("n" to 2))
        Backend.sendReport(context, mapOf("n" to 3), force = true)
        val sent = (1..2).map { JSONObject(service.requests.poll(10, TimeUnit.SECONDS)!!.second).getInt("n") }
        assertEquals(setOf(1, 3), sent.toSet())
        assertNull(service.requests.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun pollCommandReturnsPendingCommandOrNull() {
        service.answer("/command", 200, """{"action":"connect","locationId":"usa"}""")
        assertEquals("usa", Backend.pollCommand(context, "ABCD-EFGH-JKLM-NPQR")!!.getString("locationId"))
        service.answer("/command", 200, "{}")
        assertNull(Backend.pollCommand(context, "ABCD-EFGH-JKLM-NPQR"))
        service.answer("/command", 403, """{"error":"unknown_key"}""")
        assertNull(Backend.pollCommand(context, "ABCD-EFGH-JKLM-NPQR"))
    }
}
