package com.brasalor.jquick

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONObject

/**
 * Encodes and decodes JQ3 job codes: `JQ3:<shopId>:<keyVer>:<Base64URL blob>`.
 */
object JqCodec {

    const val PREFIX = "JQ3:"
    const val FORMAT_VERSION = 3

    /** A decrypted job record, keyed by the protocol's short names. */
    data class JobRecord(
        val v: Int,
        val job: String,
        val jobNo: String,
        val shop: String,
        val ts: String,
        val tech: String,
        val cust: String,
        val phone: String,
        val model: String,
        val imei: String,
        val fault: String,
        val charge: String,
        val sum: String,
        val app: String,
        val raw: String
    )

    /** A shop's identity plus the keys (version → crypto) it can currently decrypt. */
    data class Keyring(val shopId: String?, val keys: Map<Int, JqCrypto>) {
        /**
         * Both a non-blank shop id and at least one key are required, since decode needs both to
         * get past OtherShop.
         */
        fun hasKeys(): Boolean = !shopId.isNullOrBlank() && keys.isNotEmpty()

        companion object {
            @JvmField
            val EMPTY = Keyring(null, emptyMap())
        }
    }

    sealed class Result {
        data class Ok(val record: JobRecord) : Result()

        /** An older `JQ1:`/`JQ2:` code. */
        object OldFormat : Result()

        /** Any other `JQ<n>:` code this codec doesn't understand. */
        data class UnsupportedPrefix(val prefix: String) : Result()

        object NotJQ : Result()

        /** We have keys, but not this key version. */
        data class KeyVersionMissing(val keyVer: Int) : Result()

        object OtherShop : Result()
        object Damaged : Result()

        data class WrongPayloadVersion(val v: Int) : Result()
    }

    private val otherPrefix = Regex("^JQ\\d+:")

    /**
     * Sorts the code by its prefix before any decrypting.
     */
    @JvmStatic
    fun decode(codeText: String, keyring: Keyring): Result {
        // Trimming first lets surrounding whitespace or newlines from pasting still match the
        // prefixes.
        val text = codeText.trim()
        return when {
            text.startsWith(PREFIX) -> decodeJq3(text, keyring)
            text.startsWith("JQ1:") || text.startsWith("JQ2:") -> Result.OldFormat
            else -> {
                // The match is anchored to the start, so "JQ10:" gives UnsupportedPrefix("JQ10:")
                // while "JQ:" or text that merely contains "JQ3:" gives NotJQ.
                val prefix = otherPrefix.find(text)
                if (prefix != null) Result.UnsupportedPrefix(prefix.value) else Result.NotJQ
            }
        }
    }

    private fun decodeJq3(text: String, keyring: Keyring): Result {
        val body = text.substring(PREFIX.length)
        // shop id, key version, blob; any further ':' stays in the blob
        val parts = body.split(":", limit = 3)
        // Fewer than two ':' after the prefix leaves fewer than 3 parts.
        if (parts.size != 3) return Result.Damaged
        val codeShopId = parts[0]
        // A missing or non-numeric key version, for example "JQ3:s1:x:abc", is Damaged before the
        // shop is even compared.
        val keyVer = parts[1].toIntOrNull() ?: return Result.Damaged
        val blob = parts[2]
        if (codeShopId.isBlank() || blob.isBlank()) return Result.Damaged

        // 1) is this our shop?
        val mine = keyring.shopId
        // The shop check runs before the key lookup. So a code from another shop gives OtherShop
        // even when we hold that key version, and the EMPTY keyring always gives OtherShop, never
        // KeyVersionMissing.
        if (mine.isNullOrBlank() || codeShopId != mine) return Result.OtherShop

        // 2) do we have this key version?
        val crypto = keyring.keys[keyVer] ?: return Result.KeyVersionMissing(keyVer)

        // 3) Base64URL body
        val sealed = decodeBase64Url(blob) ?: return Result.Damaged
        // 4) decrypt before any JSON parsing
        val plaintext = crypto.decrypt(sealed) ?: return Result.Damaged
        val json = decodeUtf8Strict(plaintext) ?: return Result.Damaged

        // A malformed or non-object JSON text throws here and maps to Damaged.
        val rec = try {
            recordFromJson(JSONObject(json), text)
        } catch (_: Exception) {
            return Result.Damaged
        }

        // 5) payload version guard
        if (rec.v != FORMAT_VERSION) return Result.WrongPayloadVersion(rec.v)

        // Reached only when v is 3. A payload without "v" has v = -1 and stops at the guard above
        // as WrongPayloadVersion(-1).
        return Result.Ok(rec)
    }

    /**
     * Map JSON to a record.
     * [raw] is the original code line; when empty, the "jq" field is used instead.
     */
    @JvmStatic
    fun recordFromJson(obj: JSONObject, raw: String): JobRecord {
        // Prefer shop_name; fall back to shop.
        val shop = str(obj, "shop_name").ifEmpty { str(obj, "shop") }
        // Outer envelope may send "jq"; JQ3 wire caller passes the original line as raw.
        val rawLine = if (raw.isEmpty()) str(obj, "jq") else raw
        // Prefer receipt_no; fall back to job_no.
        val jobShown = str(obj, "receipt_no").ifEmpty { str(obj, "job_no") }

        // Missing or JSON-null fields become "". The shop_name/receipt_no preference matches the
        // keys payloadJson writes, so encoded records round-trip.
        return JobRecord(
            v = if (obj.has("v")) optIntLoose(obj, "v") else -1,
            job = str(obj, "job"),
            jobNo = jobShown,
            shop = shop,
            ts = str(obj, "ts"),
            tech = str(obj, "tech"),
            cust = str(obj, "cust"),
            phone = str(obj, "phone"),
            model = str(obj, "model"),
            imei = str(obj, "imei"),
            fault = str(obj, "fault"),
            charge = str(obj, "charge"),
            sum = str(obj, "sum"),
            app = str(obj, "app"),
            raw = rawLine
        )
    }

    /** Parse a JSON text into a JobRecord; null if it isn't a JSON object. */
    @JvmStatic
    fun recordFromJsonText(jsonText: String, raw: String): JobRecord? {
        return try {
            // Arrays and invalid text throw in JSONObject and give null.
            recordFromJson(JSONObject(jsonText), raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Field order: v → job → receipt_no → shop_name → ts → tech → cust → phone →
     * model → imei → fault → charge → sum → app. [jobNo] is written as `receipt_no`.
     */
    @JvmStatic
    fun payloadJson(
        v: Int, job: String, jobNo: String, shop: String, ts: String, tech: String,
        cust: String, phone: String, model: String, imei: String, fault: String,
        charge: String, sum: String, app: String
    ): String {
        val sb = StringBuilder()
        // "v" goes first as a bare number so it parses back as an int. Every later field starts
        // with a comma.
        sb.append('{').append("\"v\":").append(v)
        field(sb, "job", job)
        field(sb, "receipt_no", jobNo)
        field(sb, "shop_name", shop)
        field(sb, "ts", ts)
        field(sb, "tech", tech)
        field(sb, "cust", cust)
        field(sb, "phone", phone)
        field(sb, "model", model)
        field(sb, "imei", imei)
        field(sb, "fault", fault)
        field(sb, "charge", charge)
        field(sb, "sum", sum)
        field(sb, "app", app)
        sb.append('}')
        return sb.toString()
    }

    /** Build a JQ3 code with the given shop id and key. */
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun encode(
        shopId: String, keyVer: Int, crypto: JqCrypto,
        job: String, jobNo: String, shop: String, ts: String,
        tech: String, cust: String, phone: String, model: String, imei: String,
        fault: String, charge: String, sum: String, app: String
    ): String {
        // This always writes FORMAT_VERSION, so decode's version guard accepts the result.
        val json = payloadJson(
            FORMAT_VERSION, job, jobNo, shop, ts, tech,
            cust, phone, model, imei, fault, charge, sum, app
        )

        val sealed = crypto.encrypt(json.toByteArray(Charsets.UTF_8))
        // Padding is dropped. decodeBase64Url accepts the code with or without it.
        val blob = java.util.Base64.getUrlEncoder()
            .withoutPadding().encodeToString(sealed)
        // The shop id must be non-blank and contain no ':'. Otherwise decode's three-way split
        // misreads the fields and returns Damaged or OtherShop.
        return "JQ3:$shopId:$keyVer:$blob"
    }

    /**
     * Encrypt a pre-built payload **byte-for-byte**. Never rebuild the payload here.
     * The payload's "v" is not checked here. If it isn't FORMAT_VERSION, decode later returns
     * WrongPayloadVersion.
     */
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun encodeExact(shopId: String, keyVer: Int, crypto: JqCrypto, payloadJson: String): String {
        val sealed = crypto.encrypt(payloadJson.toByteArray(Charsets.UTF_8))
        val blob = java.util.Base64.getUrlEncoder()
            .withoutPadding().encodeToString(sealed)
        return "JQ3:$shopId:$keyVer:$blob"
    }

    /**
     * The leading comma means this must never write the first member.
     */
    private fun field(sb: StringBuilder, key: String, value: String) {
        sb.append(",\"").append(key).append("\":")
        appendJsonString(sb, value)
    }

    /** JSON string escaping: escape `"`, `\`, and all control chars < 0x20. */
    private fun appendJsonString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (ch.code < 0x20) {
                    sb.append("\\u")
                    val hex = ch.code.toString(16)
                    for (i in hex.length until 4) sb.append('0')
                    sb.append(hex)
                } else {
                    // Characters from 0x20 up, including non-ASCII, pass through raw. encode
                    // writes them as UTF-8.
                    sb.append(ch)
                }
            }
        }
        sb.append('"')
    }

    private fun str(obj: JSONObject, key: String): String {
        // A missing key and a JSON null both give "". Numbers and booleans are turned into text,
        // so 12 becomes "12".
        if (!obj.has(key) || obj.isNull(key)) return ""
        val v = obj.opt(key) ?: return ""
        return if (v is String) v else v.toString()
    }

    /**
     * Decodes the URL-safe Base64 body. Only the URL alphabet and trailing '='
     * are accepted; any malformed input gives null.
     */
    private fun decodeBase64Url(body: String): ByteArray? {
        if (body.isEmpty()) return null
        // URL alphabet only: '+' and '/' are rejected.
        if (!body.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '=' }) return null
        // Padding is dropped; a length of 1 mod 4 can't be valid Base64.
        val trimmed = body.trimEnd('=')
        // A body made only of '=' is rejected here.
        if (trimmed.isEmpty()) return null
        if (trimmed.length % 4 == 1) return null

        // Re-pad to a multiple of 4 before decoding.
        val padded = trimmed + "=".repeat((4 - trimmed.length % 4) % 4)
        return try {
            // An '=' that isn't trailing, as in "ab=c", makes the decoder throw, which gives null.
            java.util.Base64.getUrlDecoder().decode(padded)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * UTF-8 decode with **malformed-input rejection**.
     * `new String(bytes, UTF_8)` would silently replace invalid byte
     * sequences with U+FFFD.
     */
    private fun decodeUtf8Strict(bytes: ByteArray): String? {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: Exception) {
            null
        }
    }

    // Reads an int, falling back to -1 on any failure.
    private fun optIntLoose(obj: JSONObject, key: String): Int {
        return try {
            // A value that can't be read as an int gives -1 rather than throwing.
            obj.optInt(key, -1)
        } catch (_: Exception) {
            -1
        }
    }

}
