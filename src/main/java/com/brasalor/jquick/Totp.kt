package com.brasalor.jquick

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** RFC 6238 TOTP as authenticator apps make it: HMAC-SHA1, 30-second steps, 6 digits. */
object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** RFC 4648 base32 bytes of an authenticator secret; null when it is not base32. */
    @JvmStatic
    fun base32Decode(secret: String): ByteArray? {
        val text = secret.trim().trimEnd('=').uppercase()
        if (text.isEmpty()) return null
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in text) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            buffer = ((buffer shl 5) or v) and 0xFFFF
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    /** Whether [code] is the code of the step at [unixSeconds], or of the step before or after. */
    @JvmStatic
    fun verify(key: ByteArray, code: String, unixSeconds: Long): Boolean {
        val step = unixSeconds / 30
        return (-1L..1L).any { codeAt(key, step + it) == code }
    }

    private fun codeAt(key: ByteArray, counter: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(ByteArray(8) { i -> (counter shr (56 - 8 * i)).toByte() })
        val offset = hash[hash.size - 1].toInt() and 0x0F
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
            (hash[offset + 3].toInt() and 0xFF)
        return (binary % 1_000_000).toString().padStart(6, '0')
    }
}
