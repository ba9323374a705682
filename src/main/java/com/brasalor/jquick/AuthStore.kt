/*
 * Keeps the session token, user identity, 2FA flags and a local TOTP secret in
 * EncryptedSharedPreferences. If keystore or file setup throws, it falls back to a plain private
 * file with a different name. Properties default to empty or false and write with apply.
 * saveSession sets the five session fields one by one, and signOut clears those plus the secret in
 * a single edit.
 */
package com.brasalor.jquick

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Storage for session token, cached user info and 2FA status; encrypted unless setup fails. */
class AuthStore(context: Context) {

    /**
     * Built once per AuthStore instance. Key names use deterministic AES256_SIV so lookups by name
     * still work, and values use AES256_GCM.
     */
    private val prefs: SharedPreferences = run {
        try {
            // The master key lives in the Android Keystore, and a failure here or in create goes
            // to the catch.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // This file is separate from the encrypted one, so data written in one mode is not
            // seen in the other.
            context.getSharedPreferences("jquick_auth_plain", Context.MODE_PRIVATE)
        }
    }

    var sessionToken: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    var email: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_EMAIL, v).apply()

    var displayName: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_NAME, v).apply()

    var twofaEnrolled: Boolean
        get() = prefs.getBoolean(KEY_2FA_ENROLLED, false)
        set(v) = prefs.edit().putBoolean(KEY_2FA_ENROLLED, v).apply()

    var twofaVerified: Boolean
        get() = prefs.getBoolean(KEY_2FA_VERIFIED, false)
        set(v) = prefs.edit().putBoolean(KEY_2FA_VERIFIED, v).apply()

    /** Local TOTP secret. */
    var localTotpSecret: String
        get() = prefs.getString(KEY_TOTP_SECRET, "") ?: ""
        set(v) = prefs.edit().putString(KEY_TOTP_SECRET, v).apply()

    /**
     * Only the token decides this: a whitespace-only token counts as signed out, and the 2FA flags
     * are not checked.
     */
    val isSignedIn: Boolean get() = sessionToken.isNotBlank()

    /**
     * Each assignment opens its own edit and apply, unlike signOut, which batches its removals
     * into one edit.
     */
    fun saveSession(token: String, email: String, name: String, enrolled: Boolean, verified: Boolean) {
        sessionToken = token
        this.email = email
        displayName = name
        twofaEnrolled = enrolled
        twofaVerified = verified
    }

    fun signOut() {
        // A single edit removes the token, user info, both 2FA flags and the local TOTP secret.
        // apply updates memory at once and writes to disk later.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EMAIL)
            .remove(KEY_NAME)
            .remove(KEY_2FA_ENROLLED)
            .remove(KEY_2FA_VERIFIED)
            .remove(KEY_TOTP_SECRET)
            .apply()
    }

    /**
     * Changing any of these names orphans the stored session and signs existing users out.
     */
    companion object {
        private const val PREFS = "jquick_auth"
        private const val KEY_TOKEN = "session_token"
        private const val KEY_EMAIL = "email"
        private const val KEY_NAME = "display_name"
        private const val KEY_2FA_ENROLLED = "twofa_enrolled"
        private const val KEY_2FA_VERIFIED = "twofa_verified"
        private const val KEY_TOTP_SECRET = "totp_secret_local"
    }
}
