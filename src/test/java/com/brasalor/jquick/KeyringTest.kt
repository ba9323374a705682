/*
 * Tests label decoding against ShopKeys and a hand-built Keyring, plus the TOTP helper. ShopKeys
 * holds one shop at a time, so caching another shop's key drops the first shop's keys. A key that
 * does not decode to 32 bytes is never stored. The last test gives each Result case its own input.
 */
package com.brasalor.jquick

import com.brasalor.jquick.JqCodec.Result
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyringTest : HostTest() {
    @Test
    fun shopKeysDecodeOnlyTheCachedShopsLabels() {
        val keys = ShopKeys(app)
        keys.putKey(SHOP, 2, KEY_B64)
        assertEquals("JR-2026-0101", (keys.decode(label()) as Result.Ok).record.job)
        assertEquals(Result.OtherShop, keys.decode(label(shopId = "shop-other")))
        assertEquals(Result.KeyVersionMissing(3), keys.decode(label(keyVer = 3)))
        // This value does not decode to 32 bytes, so putKey returns without storing it and version
        // 3 stays missing.
        keys.putKey(SHOP, 3, "c2hvcnQ=")
        assertEquals(Result.KeyVersionMissing(3), keys.decode(label(keyVer = 3)))

        // A key for another shop clears the cache first, so labels of the original shop now decode
        // as OtherShop.
        keys.putKey("shop-other", 1, KEY_B64)
        assertEquals(Result.OtherShop, keys.decode(label()))
        keys.clear()
        assertFalse(keys.hasKeyring())
        // After clear, keyring() returns EMPTY, which decode also reports as OtherShop.
        assertEquals(Result.OtherShop, keys.decode(label()))
    }

    @Test
    fun totpFollowsRfc6238() {
        val key = "12345678901234567890".toByteArray()
        assertArrayEquals(key, Totp.base32Decode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"))
        // At 59 s the step is 59 / 30 = 1. At 89 s the step is 2, and the window covering steps 1
        // to 3 still holds it. At 119 s the step is 3, so the window covers steps 2 to 4 and
        // misses step 1.
        assertTrue(Totp.verify(key, "287082", 59))
        assertTrue(Totp.verify(key, "287082", 59 + 30))
        assertFalse(Totp.verify(key, "287082", 59 + 60))
        assertNull(Totp.base32Decode("not base32!"))
    }

    @Test
    fun decodeTellsTheScanScreensCasesApart() {
        val ring = JqCodec.Keyring(SHOP, mapOf(2 to JqCrypto(KEY)))
        assertTrue(JqCodec.decode(label(), ring) is Result.Ok)
        assertEquals(Result.OldFormat, JqCodec.decode("JQ1:abc", ring))
        assertEquals(Result.UnsupportedPrefix("JQ9:"), JqCodec.decode("JQ9:shop:1:abc", ring))
        assertEquals(Result.NotJQ, JqCodec.decode("https://example.com", ring))
        val good = label()
        // Swaps the last two characters for a different pair, so the text still has the JQ3 shape
        // but fails its integrity check.
        val tampered = good.dropLast(2) + (if (good.last() == 'A') "BB" else "AA")
        assertEquals(Result.Damaged, JqCodec.decode(tampered, ring))
        // encodeExact wraps a payload whose v is 2, which decode reports as WrongPayloadVersion(2)
        // rather than as Damaged.
        val v2 = JqCodec.encodeExact(SHOP, 2, JqCrypto(KEY), """{"v":2,"job":"JR-1"}""")
        assertEquals(Result.WrongPayloadVersion(2), JqCodec.decode(v2, ring))
    }
}
