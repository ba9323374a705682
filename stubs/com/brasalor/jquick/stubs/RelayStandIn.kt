/*
 * STAND-IN for the shop's relay server (not the real relay): a small HTTP server on 127.0.0.1
 * that answers the app's AuthApi, ServerApi and DriveApi calls from a data file (stubs/relay.json)
 * and the requests themselves. Google ID tokens are read but cannot be verified here; 2FA codes are
 * real RFC 6238 TOTP codes computed by this stand-in.
 */
package com.brasalor.jquick.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(val data: JSONObject) {
    private class Session(val email: String, var verified: Boolean, var driveConnected: Boolean = false, var sheetUrl: String = "")
    private class TwoFa(var secret: String = "", var pending: String = "", var failures: Int = 0)

    private val sessions = HashMap<String, Session>()
    private val twoFa = HashMap<String, TwoFa>()
    private lateinit var server: HttpServer
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every request the relay served, as "METHOD path", for the record of what the app asked. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun start(): RelayStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** 2FA of [email] already enrolled with [secret] (base32). */
    fun enrol(email: String, secret: String) { twoFa.getOrPut(email) { TwoFa() }.secret = secret }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty()
        requests.add("${ex.requestMethod} $path")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val input = try { JSONObject(body.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
        val session = bearer(ex)?.let { sessions[it] }
        val (code, reply) = when {
            path == "/api/health" -> 200 to JSONObject().put("", true)
            path == "/api/auth/google/token" -> googleToken(input.optString("id_token"))
            path == "/api/auth/signout" -> { bearer(ex)?.let { sessions.remove(it) }; 200 to JSONObject() }
            path.startsWith("/api/2fa/") -> if (session == null) 401 to error("signed_out") else twoFa(path.removePrefix("/api/2fa/"), session, input)
            path.startsWith("/api/drive/") -> if (session == null) 401 to error("signed_out") else drive(path.removePrefix("/api/drive/"), session, input)
            else -> shopData(ex, path, query, session, input)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun googleToken(idToken: String): Pair<Int, JSONObject> {
        if (!data.optBoolean("google_sign_in", true)) return 501 to error("Google sign-in is not enabled for this shop.")
        val claims = try {
            // Only the payload, the middle dot-separated segment, is Base64url-decoded. A Google
            // ID token is normally accepted only after its Google signature, issuer and expiry are
            // checked, but none of these is looked at here. Only the aud and email claims decide
            // the answer.
            JSONObject(String(Base64.getUrlDecoder().decode(idToken.split(".")[1]), Charsets.UTF_8))
        } catch (_: Exception) { return 400 to error("That is not a Google ID token.") }
        if (claims.optString("aud") != data.optString("web_client_id")) return 401 to error("The token was not issued for this app.")
        val email = claims.optString("email")
        if (!members().contains(email)) return 403 to error("$email is not an account of this shop.")
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(email, verified = false)
        val enrolled = twoFa[email]?.secret.orEmpty().isNotEmpty()
        return 200 to JSONObject().put("session_token", token).put("email", email)
            .put("twofa", JSONObject().put("enrolled", enrolled).put("verified", false))
    }

    private fun members(): List<String> = data.optJSONArray("accounts").strings()

    private fun twoFa(op: String, s: Session, input: JSONObject): Pair<Int, JSONObject> {
        val state = twoFa.getOrPut(s.email) { TwoFa() }
        val enrolled = state.secret.isNotEmpty()
        val code = input.optString("code")
        return when (op) {
            "status" -> 200 to JSONObject().put("enrolled", enrolled).put("verified", s.verified)
            "enroll" -> {
                if (enrolled && !codeMatches(state.secret, input.optString("current_code"))) return 403 to error("current_code_required")
                val secretBytes = ByteArray(20).also { SecureRandom().nextBytes(it) }
                state.pending = base32(secretBytes)
                200 to JSONObject().put("secret", state.pending)
                    .put("otpauth_uri", "otpauth://totp/J%20Quick:${s.email}?secret=${state.pending}&issuer=J%20Quick")
            }
            "confirm" -> when {
                state.failures >= MAX_FAILURES -> 429 to JSONObject().put("retry_after", RETRY_AFTER_S)
                state.pending.isEmpty() -> 400 to error("No enrolment in progress.")
                codeMatches(state.pending, code) -> {
                    state.secret = state.pending; state.pending = ""; state.failures = 0; s.verified = true
                    200 to JSONObject().put("recovery_codes", JSONArray(List(8) { UUID.randomUUID().toString().take(10) }))
                }
                else -> { state.failures++; 400 to error("The code did not match.") }
            }
            "verify" -> when {
                state.failures >= MAX_FAILURES -> 429 to JSONObject().put("retry_after", RETRY_AFTER_S)
                !enrolled -> 400 to error("2FA is not enrolled.")
                codeMatches(state.secret, code) -> { state.failures = 0; s.verified = true; 200 to JSONObject() }
                else -> { state.failures++; 401 to error("The code did not match.") }
            }
            else -> 404 to error("not_found")
        }
    }

    private fun needs2fa(s: Session) = twoFa[s.email]?.secret.orEmpty().isNotEmpty() && !s.verified

    private fun drive(op: String, s: Session, input: JSONObject): Pair<Int, JSONObject> {
        val drive = data.optJSONObject("drive") ?: JSONObject()
        return when (op) {
            "status" -> 200 to JSONObject().put("connected", s.driveConnected)
                .put("state", if (s.driveConnected) "connected" else if (drive.optBoolean("revoked")) "revoked" else "not_connected")
                .put("email", if (s.driveConnected) s.email else "").put("spreadsheet_url", s.sheetUrl)
            "connect" -> when {
                needs2fa(s) -> 403 to error("twofa_required")
                !drive.optBoolean("ready", true) -> 503 to error("drive_not_configured")
                input.optString("server_auth_code").isBlank() -> 400 to error("missing_code")
                !drive.optBoolean("refresh_token", true) -> 400 to error("no_refresh_token")
                else -> {
                    s.driveConnected = true
                    s.sheetUrl = "https://docs.google.com/spreadsheets/d/" + UUID.randomUUID().toString().replace("-", "")
                    200 to JSONObject().put("ok", true)
                }
            }
            "disconnect" -> { s.driveConnected = false; s.sheetUrl = ""; 200 to JSONObject().put("ok", true) }
            else -> 404 to error("not_found")
        }
    }

    private fun shopData(ex: HttpExchange, path: String, query: String, s: Session?, input: JSONObject): Pair<Int, JSONObject> {
        val shopKey = ex.requestHeaders.getFirst("X-Shop-Key")
        when {
            s != null -> if (needs2fa(s)) return 403 to error("twofa_required")
            shopKey == null -> return 401 to error("signed_out")
            shopKey != data.optString("shop_key") -> return 401 to error("wrong_shop_key")
        }
        return when {
            path == "/api/shop" && ex.requestMethod == "PUT" ->
                if (s == null) 401 to error("signed_out") else { data.put("shop_name", input.optString("shop_name")); 200 to JSONObject() }
            path == "/api/shop" -> 200 to JSONObject().put("shop_name", data.optString("shop_name"))
                .put("google_name", data.optString("google_name"))
                .put("effective_shop_name", data.optString("shop_name").ifBlank { data.optString("google_name") })
            path == "/api/templates" -> 200 to JSONObject().put("templates", JSONObject()
                .put("footer_text", data.optString("footer_text")).put("shop_name", data.optString("shop_name")))
            path == "/api/shopkey" -> 200 to JSONObject().put("shop_id", data.optString("shop_id"))
                .put("key_ver", data.optInt("key_ver")).put("jq_key", data.optString("jq_key"))
            path == "/api/records" -> {
                val q = URLDecoder.decode(query.substringAfter("q=", ""), "UTF-8").lowercase()
                200 to JSONObject().put("records", JSONArray(records().filter { r ->
                    r.keys().asSequence().any { r.optString(it).lowercase().contains(q) }
                }.map { JSONObject(it.toString()).apply { remove("updated") } }))
            }
            path.startsWith("/api/records/") -> {
                val job = URLDecoder.decode(path.removePrefix("/api/records/"), "UTF-8")
                val r = records().firstOrNull { it.optString("job") == job } ?: return 404 to error("not_found")
                200 to JSONObject().put("updated", r.optString("updated"))
                    .put("record", JSONObject(r.toString()).apply { remove("updated") })
            }
            else -> 404 to error("not_found")
        }
    }

    private fun records(): List<JSONObject> =
        data.optJSONArray("records")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

    companion object {
        private const val MAX_FAILURES = 5
        private const val RETRY_AFTER_S = 300
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /** The relay with the data of [file] (stubs/relay.json by default). */
        fun fromFile(file: File = File("stubs/relay.json")) = RelayStandIn(JSONObject(file.readText()))

        private fun JSONArray?.strings(): List<String> = this?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()

        fun base32(bytes: ByteArray): String {
            val sb = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xFF); bits += 8
                while (bits >= 5) { bits -= 5; sb.append(ALPHABET[(buffer shr bits) and 31]) }
            }
            if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
            return sb.toString()
        }

        private fun base32Bytes(secret: String): ByteArray {
            var buffer = 0
            var bits = 0
            val out = java.io.ByteArrayOutputStream()
            for (c in secret) {
                buffer = (buffer shl 5) or ALPHABET.indexOf(c); bits += 5
                if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xFF) }
            }
            return out.toByteArray()
        }

        /** The TOTP code (SHA-1, 30 s, 6 digits) of base32 [secret] at [unixSeconds]. */
        fun totp(secret: String, unixSeconds: Long = System.currentTimeMillis() / 1000): String {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32Bytes(secret), "HmacSHA1")) }
            val step = unixSeconds / 30
            val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
            val o = h[19].toInt() and 15
            val n = java.nio.ByteBuffer.wrap(h, o, 4).int and 0x7FFFFFFF
            return "%06d".format(n % 1_000_000)
        }

        private fun codeMatches(secret: String, code: String): Boolean {
            val now = System.currentTimeMillis() / 1000
            return code.isNotBlank() && (-1..1).any { totp(secret, now + it * 30) == code }
        }
    }
}
