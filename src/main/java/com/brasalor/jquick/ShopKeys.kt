package com.brasalor.jquick

import android.content.Context
import java.util.Base64

/**
 * The shop's JQ keyring, cached on the device: one shop id and its 32-byte keys by version, as the
 * relay hands them out (jq_key, Base64).
 */
class ShopKeys(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Caches [keyB64] as version [keyVer] of [shopId]; a key of another shop replaces the cache. */
    fun putKey(shopId: String, keyVer: Int, keyB64: String) {
        // Only a key that decodes to 32 bytes can become a JqCrypto.
        if (decodeKey(keyB64)?.size != 32) return
        val edit = prefs.edit()
        if (prefs.getString(KEY_SHOP_ID, null) != shopId) edit.clear()
        edit.putString(KEY_SHOP_ID, shopId).putString(KEY_VER_PREFIX + keyVer, keyB64.trim()).apply()
    }

    fun keyring(): JqCodec.Keyring {
        val shopId = prefs.getString(KEY_SHOP_ID, null) ?: return JqCodec.Keyring.EMPTY
        val keys = HashMap<Int, JqCrypto>()
        for ((name, value) in prefs.all) {
            val ver = name.takeIf { it.startsWith(KEY_VER_PREFIX) }?.removePrefix(KEY_VER_PREFIX)?.toIntOrNull() ?: continue
            val key = (value as? String)?.let { decodeKey(it) } ?: continue
            keys[ver] = JqCrypto(key)
        }
        return if (keys.isEmpty()) JqCodec.Keyring.EMPTY else JqCodec.Keyring(shopId, keys)
    }

    fun decode(raw: String): JqCodec.Result = JqCodec.decode(raw, keyring())

    fun hasKeyring(): Boolean = keyring().hasKeys()

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun decodeKey(b64: String): ByteArray? =
        try { Base64.getDecoder().decode(b64.trim()) } catch (_: IllegalArgumentException) { null }

    companion object {
        private const val PREFS = "jquick_shop_keys"
        private const val KEY_SHOP_ID = "shop_id"
        private const val KEY_VER_PREFIX = "key_v"
    }
}
