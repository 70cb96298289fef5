package com.ralrevex.vaskvpn

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/**
 * Access keys: 16 letters and digits in four groups of four joined by '-' (ABCD-EFGH-JKLM-NPQR).
 */
object Keys {
    private val FORM = Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}")

    /** ok, or the service's error code; error null means no answer (offline). */
    class AuthResult(val ok: Boolean, val error: String?)

    /** Applied as the user types: upper-cases, drops other characters, stops at 16, inserts the dashes. */
    fun format(raw: String): String =
        raw.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }.take(16).chunked(4).joinToString("-")

    /** Checks the key with the service for this device; a key not of the form is refused without a request. */
    fun auth(context: Context, key: String): AuthResult {
        if (!FORM.matches(key)) return AuthResult(false, "format")
        return try {
            val (code, text) = Backend.request("/auth", JSONObject().put("key", key).put("device", Backend.deviceId(context)))
            if (code == 429) return AuthResult(false, "slow_down")
            val answer = JSONObject(text)
            if (answer.optBoolean("ok")) AuthResult(true, null)
            else AuthResult(false, answer.optString("error").ifEmpty { null })
        } catch (_: Exception) {
            AuthResult(false, null)
        }
    }
}
