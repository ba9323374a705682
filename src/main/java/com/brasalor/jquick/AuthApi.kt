/*
 * Wraps a relay's JSON-over-HTTP API. Each public method builds a URL from the caller's base, adds
 * an optional JSON body, sends it through http, and maps the status code and parsed body to a
 * sealed result type or a nullable value. http sets the headers and timeouts and returns the
 * status with the body text, capped at MAX_BODY characters by readCapped, or null. The object
 * keeps no state between calls. The session token returned in exchangeGoogleToken's Ok is passed
 * back by the caller as the bearer for the 2FA, record and shop calls.
 */
package com.brasalor.jquick

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Blocking HTTP client for the relay's identity layer (manual HttpURLConnection + org.json).
 *
 * Exchanges a Google ID token for a relay session, manages TOTP 2FA
 * enrolment / verification, and fetches Job Records as a signed-in user.
 *
 * ⚠ Call every method OFF the main thread.
 */
object AuthApi {

    /**
     * The cap counts UTF-16 chars in readCapped, not bytes: 65536 chars pass, 65537 make http
     * return null.
     */
    private const val MAX_BODY = 64 * 1024

    /**
     * Both 2FA flags fall back to false when the response has no "twofa" object.
     */
    data class Session(val token: String, val email: String, val twofaEnrolled: Boolean, val twofaVerified: Boolean)

    /**
     * Ok means HTTP 200 with a JSON body. NotEnabled means HTTP 501. Rejected carries a message
     * for any other status. Failed covers transport errors, oversized bodies and unparsable 200
     * bodies.
     */
    sealed class Exchange {
        data class Ok(val session: Session) : Exchange()
        object NotEnabled : Exchange()
        data class Rejected(val message: String) : Exchange()
        object Failed : Exchange()
    }

    // ── Session ──────────────────────────────────────────────────────────────

    @JvmStatic
    fun exchangeGoogleToken(base: String, idToken: String): Exchange {
        val body = JSONObject().put("id_token", idToken).toString()
        // A null from http, whether from a transport error or a body over the cap, becomes Failed
        // rather than Rejected.
        val res = http("POST", "$base/api/auth/google/token", body = body) ?: return Exchange.Failed
        return when (res.first) {
            200 -> {
                val obj = parseObject(res.second) ?: return Exchange.Failed
                val tf = obj.optJSONObject("twofa")
                // A 200 without "session_token" or "email" still gives Ok, with empty strings in
                // those fields.
                Exchange.Ok(Session(obj.optString("session_token", ""), obj.optString("email", ""),
                    tf?.optBoolean("enrolled", false) ?: false, tf?.optBoolean("verified", false) ?: false))
            }
            501 -> Exchange.NotEnabled
            else -> {
                // optString gives "" when "error" is absent, so a 401 with a non-JSON body becomes
                // "Sign-in was refused (HTTP 401)."
                val msg = parseObject(res.second)?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "Sign-in was refused (HTTP ${res.first})."
                Exchange.Rejected(msg)
            }
        }
    }

    // ── Account ──────────────────────────────────────────────────────────────

    /** Best-effort server-side revoke of the session; the response is ignored. */
    @JvmStatic
    fun signOut(base: String, token: String) {
        // The empty string is non-null, so http still marks the request as having output, sets the
        // JSON content type and writes zero bytes. A null from http is discarded too.
        http("POST", "$base/api/auth/signout", bearer = token, body = "")
    }

    // ── 2FA ──────────────────────────────────────────────────────────────────

    @JvmStatic
    fun twoFaStatus(base: String, token: String): Pair<Boolean, Boolean>? {
        // Returns (enrolled, verified). Null lets callers tell a failed call apart from two false
        // flags.
        val res = http("GET", "$base/api/2fa/status", bearer = token) ?: return null
        if (res.first != 200) return null
        val obj = parseObject(res.second) ?: return null
        return obj.optBoolean("enrolled", false) to obj.optBoolean("verified", false)
    }

    /**
     * NeedsCurrentCode tells the caller to ask for a code from the existing authenticator and call
     * again with currentCode.
     */
    sealed class Enroll {
        data class Ok(val enrolment: Enrolment) : Enroll()
        object NeedsCurrentCode : Enroll()
        object Failed : Enroll()
    }

    data class Enrolment(val secret: String, val otpauthUri: String)

    /** Mint a fresh secret; [currentCode] is sent when given. HTTP 403 → [Enroll.NeedsCurrentCode]. */
    @JvmStatic
    fun twoFaEnroll(base: String, token: String, currentCode: String?): Enroll {
        val body = JSONObject()
        /**
         * With a null or blank code the body is just "{}".
         */
        if (!currentCode.isNullOrBlank()) body.put("current_code", currentCode)
        val res = http("POST", "$base/api/2fa/enroll", bearer = token, body = body.toString()) ?: return Enroll.Failed
        return when (res.first) {
            200 -> {
                val obj = parseObject(res.second) ?: return Enroll.Failed
                // Missing fields become empty strings inside Ok, so callers must check before
                // showing a QR or secret.
                Enroll.Ok(Enrolment(obj.optString("secret", ""), obj.optString("otpauth_uri", "")))
            }
            403 -> Enroll.NeedsCurrentCode
            else -> Enroll.Failed
        }
    }

    /**
     * RateLimited carries the server's retry delay in seconds.
     */
    sealed class Confirm {
        data class Ok(val recoveryCodes: List<String>) : Confirm()
        object WrongCode : Confirm()
        data class RateLimited(val retryAfterSeconds: Int) : Confirm()
        object Failed : Confirm()
    }

    /** Confirm enrolment with the authenticator's current code. Returns the recovery codes on success. */
    @JvmStatic
    fun twoFaConfirm(base: String, token: String, code: String): Confirm {
        val body = JSONObject().put("code", code).toString()
        val res = http("POST", "$base/api/2fa/confirm", bearer = token, body = body) ?: return Confirm.Failed
        return when (res.first) {
            200 -> {
                val obj = parseObject(res.second) ?: return Confirm.Failed
                val arr = obj.optJSONArray("recovery_codes")
                val codes = ArrayList<String>()
                // A missing array gives Ok with an empty list. Null entries become "".
                if (arr != null) for (i in 0 until arr.length()) codes.add(arr.optString(i, ""))
                Confirm.Ok(codes)
            }
            400 -> {
                // A 400 counts as WrongCode only when the error text contains "did not match". Any
                // other 400 is Failed.
                val err = parseObject(res.second)?.optString("error") ?: ""
                if (err.contains("did not match")) Confirm.WrongCode else Confirm.Failed
            }
            // The delay falls back to 600 both when "retry_after" is absent and when the body is
            // not JSON. For example, {"retry_after":30} gives RateLimited(30).
            429 -> Confirm.RateLimited(parseObject(res.second)?.optInt("retry_after", 600) ?: 600)
            else -> Confirm.Failed
        }
    }

    sealed class Verify {
        object Ok : Verify()
        object WrongCode : Verify()
        data class RateLimited(val retryAfterSeconds: Int) : Verify()
        object Failed : Verify()
    }

    /** Verify the authenticator's current code for this session. */
    @JvmStatic
    fun twoFaVerify(base: String, token: String, code: String): Verify {
        val body = JSONObject().put("code", code).toString()
        val res = http("POST", "$base/api/2fa/verify", bearer = token, body = body) ?: return Verify.Failed
        return when (res.first) {
            200 -> Verify.Ok
            // Here a wrong code comes back as 401, whereas twoFaConfirm expects 400 with a
            // matching error text.
            401 -> Verify.WrongCode
            429 -> Verify.RateLimited(parseObject(res.second)?.optInt("retry_after", 600) ?: 600)
            else -> Verify.Failed
        }
    }

    // ── Job Records ──────────────────────────────────────────────────────────

    sealed class Fetch {
        /**
         * updated is the response's "updated" string, or "" when absent.
         */
        data class Ok(val record: JqCodec.JobRecord, val updated: String) : Fetch()
        object NotFound : Fetch()
        object Needs2FA : Fetch()
        object Failed : Fetch()
    }

    /** Fetch a Job Record by its job code using the signed-in session. */
    @JvmStatic
    fun fetchRecordWithSession(base: String, token: String, job: String): Fetch {
        // URLEncoder form-encodes a space as "+", so it is swapped for %20 to suit a path segment.
        // "JOB 12/A" becomes "JOB%2012%2FA". A literal "+" was already encoded as %2B and is left
        // alone.
        val q = URLEncoder.encode(job, "UTF-8").replace("+", "%20")
        val res = http("GET", "$base/api/records/$q", bearer = token) ?: return Fetch.Failed
        return when (res.first) {
            200 -> {
                val obj = parseObject(res.second) ?: return Fetch.Failed
                val o = obj.optJSONObject("record") ?: return Fetch.Failed
                val rec = JqCodec.recordFromJson(o, "")
                // A record whose v differs from JqCodec.FORMAT_VERSION is reported as Failed, not
                // returned.
                if (rec.v != JqCodec.FORMAT_VERSION) return Fetch.Failed
                Fetch.Ok(rec, obj.optString("updated", ""))
            }
            403 -> Fetch.Needs2FA
            404 -> Fetch.NotFound
            else -> Fetch.Failed
        }
    }

    /**
     * Search Job Records. Returns (records, needs2FA): a 403 yields an empty list with `true`;
     * any other non-200 or an unparsable body yields null.
     */
    @JvmStatic
    fun searchRecords(base: String, query: String, token: String?, shopKey: String?): Pair<List<JqCodec.JobRecord>, Boolean>? {
        val q = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        // Either the bearer token or the shop key may be null; http sends a header only for a
        // non-blank value.
        val res = http("GET", "$base/api/records?q=$q", bearer = token, shopKey = shopKey) ?: return null
        if (res.first == 403) return emptyList<JqCodec.JobRecord>() to true
        if (res.first != 200) return null
        val obj = parseObject(res.second) ?: return null
        // A 200 without a "records" array yields an empty list rather than null.
        val arr = obj.optJSONArray("records") ?: return emptyList<JqCodec.JobRecord>() to false
        val records = ArrayList<JqCodec.JobRecord>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped silently.
            val item = arr.optJSONObject(i) ?: continue
            // Entries may wrap the record in a "record" field or be the record itself.
            val o = item.optJSONObject("record") ?: item
            records.add(JqCodec.recordFromJson(o, ""))
        }
        return records to false
    }

    /** Shop profile names. */
    data class ShopProfile(val shopName: String, val googleName: String, val effectiveShopName: String)

    /** Shop templates: the `templates` object if present, else the whole response. Non-200 => null. */
    @JvmStatic
    fun fetchTemplates(base: String, token: String?, shopKey: String?): JSONObject? {
        val res = http("GET", "$base/api/templates", bearer = token, shopKey = shopKey) ?: return null
        if (res.first != 200) return null
        val root = parseObject(res.second) ?: return null
        /**
         * Callers cannot tell whether they got the nested object or the whole response.
         */
        return root.optJSONObject("templates") ?: root
    }

    @JvmStatic
    fun shopProfile(base: String, token: String?, shopKey: String?): ShopProfile? {
        val res = http("GET", "$base/api/shop", bearer = token, shopKey = shopKey) ?: return null
        if (res.first != 200) return null
        val o = parseObject(res.second) ?: return null
        // Missing names become empty strings.
        return ShopProfile(o.optString("shop_name", ""), o.optString("google_name", ""), o.optString("effective_shop_name", ""))
    }

    /** Set the shop-name override. */
    @JvmStatic
    fun setShopName(base: String, token: String, name: String): Boolean {
        val body = JSONObject().put("shop_name", name).toString()
        // Only an exact 200 counts as success, so a 204 or a transport failure returns false.
        return http("PUT", "$base/api/shop", bearer = token, body = body)?.first == 200
    }

    /** Shop derivation key as returned by the relay. */
    data class ShopKey(val shopId: String, val keyVer: Int, val keyB64: String)

    /**
     * Fetch the shop's derivation `jqKey`. Returns null on any failure or when
     * `jq_key` / `shop_id` is blank.
     */
    @JvmStatic
    fun fetchShopKey(base: String, token: String?, shopKey: String?): ShopKey? {
        val res = http("GET", "$base/api/shopkey", bearer = token, shopKey = shopKey) ?: return null
        if (res.first != 200) return null
        val o = parseObject(res.second) ?: return null
        val jqKey = o.optString("jq_key", "")
        val shopId = o.optString("shop_id", "")
        if (jqKey.isBlank() || shopId.isBlank()) return null
        /**
         * key_ver defaults to 1 when the response omits it.
         */
        return ShopKey(shopId, o.optInt("key_ver", 1), jqKey)
    }

    // ── HTTP core ────────────────────────────────────────────────────────────

    internal fun parseObject(s: String): JSONObject? = try { JSONObject(s) } catch (_: Exception) { null }

    /** Returns (status, body) or null on transport failure or an oversized body. Reads the error body on non-2xx.
     *  [shopKey] is sent as the `X-Shop-Key` header when not blank. */
    internal fun http(
        method: String, urlStr: String, bearer: String? = null,
        shopKey: String? = null, body: String? = null,
    ): Pair<Int, String>? {
        // Any exception while building or sending the request gives null. This includes a
        // malformed URL, a non-HTTP URL failing the cast, and a connect failure while writing the
        // body.
        val conn = try {
            (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Each limit is 8000 ms, applied separately to connecting and to each read.
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json")
                if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
                if (!shopKey.isNullOrBlank()) setRequestProperty("X-Shop-Key", shopKey)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Opening the output stream connects and sends the headers, so every
                    // setRequestProperty must come before this line.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (_: Exception) { return null }

        return try {
            // For bodiless GETs, reading responseCode is what actually sends the request.
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on error statuses, so non-2xx bodies are
            // read from errorStream. That stream can be null, for example on 3xx.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // An oversized body discards the status as well, so callers see the same null as for a
            // network error.
            val text = readCapped(stream) ?: return null
            code to text
        } catch (_: Exception) { null } finally {
            // Runs after both successful and failed reads. It is never reached when building the
            // request threw, since conn is then unassigned.
            conn.disconnect()
        }
    }

    private fun readCapped(stream: InputStream?): String? {
        // With no stream the caller still gets the status code. The empty body then fails
        // parseObject and yields null.
        if (stream == null) return ""
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            val buf = CharArray(4096)
            while (true) {
                val n = reader.read(buf)
                if (n < 0) break
                sb.append(buf, 0, n)
                // The check runs after each append, so up to 4095 chars past the cap are buffered
                // before rejection. With 65535 chars buffered, a full 4096-char read reaches 69631
                // and returns null.
                if (sb.length > MAX_BODY) return null
            }
        }
        return sb.toString()
    }
}
