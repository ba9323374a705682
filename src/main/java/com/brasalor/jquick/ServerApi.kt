package com.brasalor.jquick

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Minimal client for the shop server. Every failure is silently best-effort — callers get
 * `null` / `false` instead of an error.
 */
object ServerApi {

    /** Connect timeout — fail fast on a dead LAN. */
    private const val CONNECT_TIMEOUT_MS = 6000

    /** Read timeout for the response. */
    private const val READ_TIMEOUT_MS = 8000

    /** Cap on how much of a response body we'll read before giving up. */
    private const val MAX_BODY = 64 * 1024

    /**
     * One fetch of the server's record for a job.
     *
     * @param record the v3 [JqCodec.JobRecord] the server has on file.
     * @param updated the server's `updated` value for this record (`""` if missing).
     */
    data class FetchResult(val record: JqCodec.JobRecord, val updated: String)

    /**
     * Fetch `GET {base}/api/records/{jobId}` with the `X-Shop-Key` header. Returns `null` on
     * blank inputs, non-200, an oversized body, or an unparseable/non-v3 record.
     */
    @JvmStatic
    fun fetchLatest(base: String, shopKey: String, jobId: String): FetchResult? {
        if (base.isBlank() || shopKey.isBlank() || jobId.isBlank()) return null
        val url = base.trimEnd(*charArrayOf()) + "/api/records/" + URLEncoder.encode(jobId, "UTF-8")
        val body = get(url, shopKey) ?: return null
        val obj = try {
            JSONObject(body)
        } catch (_: Exception) {
            return null
        }
        val recordJson = obj.optJSONObject("record") ?: return null
        val record = JqCodec.recordFromJson(recordJson, "")
        // Anything other than a v3 record is treated as a failed fetch, not a partial success.
        if (record.v != JqCodec.FORMAT_VERSION) return null
        return FetchResult(record, obj.optString("updated", ""))
    }

    /**
     * A plain unauthenticated `GET {base}/api/health`; reads a boolean flag from the JSON reply.
     */
    @JvmStatic
    fun checkServer(base: String): Boolean {
        if (base.isBlank()) return false
        val body =
            get(base.trimEnd(*charArrayOf()) + "/api/health", shopKey = null) ?: return false
        return try {
            JSONObject(body).optBoolean("", false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shared GET helper for both endpoints above, with a hard connect/read timeout. Returns the
     * body string on HTTP 200, `null` on any other status or any exception (network error,
     * timeout, oversized body, etc.).
     */
    private fun get(urlString: String, shopKey: String?): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(urlString).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "JQuick-Android/0.1.0")
            if (shopKey != null) conn.setRequestProperty("X-Shop-Key", shopKey)
            if (conn.responseCode != 200) return null
            val sb = StringBuilder()
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { br ->
                val buf = CharArray(4096)
                while (true) {
                    val n = br.read(buf)
                    if (n < 0) break
                    sb.append(buf, 0, n)
                    if (sb.length > MAX_BODY) return null // don't read an unbounded body
                }
            }
            sb.toString()
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
