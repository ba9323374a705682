/*
 * Seals and opens byte blobs with AES-GCM under one fixed key, which is checked at construction.
 * encrypt draws a random nonce and hands off to encryptWithNonce, which prepends the nonce to the
 * cipher output (ciphertext with the tag appended). decrypt splits the nonce back off and lets GCM
 * check the tag, turning every failure into null.
 */
package com.brasalor.jquick

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM frame:
 *
 *     12-byte nonce || ciphertext || 16-byte GCM tag
 */
class JqCrypto(private val key: ByteArray) {

    init {
        // 32 bytes selects AES-256; any other length throws IllegalArgumentException from require.
        require(key.size == 32) { "JQ key must be 32 bytes" }
    }

    /** Fresh random 12-byte nonce — standard GCM. */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        return encryptWithNonce(plaintext, nonce)
    }

    /** Same frame with a caller-supplied 12-byte nonce. */
    fun encryptWithNonce(plaintext: ByteArray, nonce: ByteArray): ByteArray {
        require(nonce.size == NONCE_BYTES) { "GCM nonce must be 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // doFinal returns the ciphertext followed by the 16-byte tag, so a frame is 28 bytes
        // longer than its plaintext: 10 bytes in gives 38 bytes out.
        return nonce + cipher.doFinal(plaintext)
    }

    /** Open a frame; null when it's too short, tampered with or under
     *  the wrong key. */
    fun decrypt(blob: ByteArray): ByteArray? {
        // 28 bytes is the smallest possible frame, and it carries an empty plaintext.
        if (blob.size < NONCE_BYTES + TAG_BYTES) return null
        val nonce = blob.copyOfRange(0, NONCE_BYTES)
        val data = blob.copyOfRange(NONCE_BYTES, blob.size)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            cipher.doFinal(data)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        const val TAG_BYTES = 16
    }
}
