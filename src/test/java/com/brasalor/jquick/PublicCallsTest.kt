/*
 * Checks the codec, cipher, history, ESC/POS and layout calls against fixed expectations, so that
 * their byte and text formats stay stable. Each test decodes a label built by HostTest through a
 * keyring that holds one cipher under key version 2. It then feeds the decoded record to the other
 * calls.
 */
package com.brasalor.jquick

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 13: the calls other programs of the shop rely on. */
class PublicCallsTest {
    private val crypto = JqCrypto(HostTest.KEY)
    /**
     * The keyring maps key version 2 of HostTest.SHOP to this cipher, so decode succeeds only for
     * codes sealed under a version listed here.
     */
    private val ring = JqCodec.Keyring(HostTest.SHOP, mapOf(2 to crypto))

    @Test
    fun labelsRoundTripAndFramesOpenOnlyUnderTheirKey() {
        // The customer field holds quotes, a newline and non-Latin script, so the round trip
        // checks that escaping survives.
        val code = HostTest.label(cust = "Daw \"Hla\"\nမြန်မာ")
        val rec = (JqCodec.decode(code, ring) as JqCodec.Result.Ok).record
        assertEquals(listOf("JR-2026-0101", "R-0101", "Daw \"Hla\"\nမြန်မာ", "80000 Ks", code),
            listOf(rec.job, rec.jobNo, rec.cust, rec.charge, rec.raw))
        val payload = JqCodec.payloadJson(3, rec.job, rec.jobNo, rec.shop, rec.ts, rec.tech, rec.cust, rec.phone,
            rec.model, rec.imei, rec.fault, rec.charge, rec.sum, rec.app)
        // Re-encoding the same fields must decode to the same record. Only raw changes, so the
        // comparison swaps in the new code.
        val exact = JqCodec.encodeExact(HostTest.SHOP, 2, crypto, payload)
        assertEquals(rec.copy(raw = exact), (JqCodec.decode(exact, ring) as JqCodec.Result.Ok).record)

        val frame = crypto.encrypt("job".toByteArray())
        // A frame is the plaintext plus a fixed 28 bytes, so the 3-byte "job" gives 31.
        assertEquals(3 + 28, frame.size)
        assertArrayEquals("job".toByteArray(), crypto.decrypt(frame))
        // Opening under another key, or after one byte is altered, yields null rather than
        // throwing.
        assertNull(JqCrypto(ByteArray(32)).decrypt(frame))
        frame[frame.size - 1] = (frame[frame.size - 1] + 1).toByte()
        assertNull(crypto.decrypt(frame))
    }

    @Test
    fun historyCodecFallsBackToTheSnapshot() {
        val rec = (JqCodec.decode(HostTest.label(), ring) as JqCodec.Result.Ok).record
        val text = HistoryCodec.serialize(listOf(rec to 1234L))
        assertEquals(listOf(rec to 1234L), HistoryCodec.entries(text, ring))
        // With an empty keyring the raw code cannot be opened, so the stored record snapshot is
        // returned instead. Unparsable text gives an empty list.
        assertEquals(listOf(rec to 1234L), HistoryCodec.entries(text, JqCodec.Keyring.EMPTY))
        assertEquals(emptyList<Any>(), HistoryCodec.entries("not json", ring))
    }

    @Test
    fun escPosBytesAndTextLayouts() {
        val rec = (JqCodec.decode(HostTest.label(), ring) as JqCodec.Result.Ok).record
        val test = EscPos.testPrint("Hledan")
        // ESC @ resets the printer, and ESC a 0 selects left alignment before any text is sent.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0), test.copyOfRange(0, 5))
        // Each print ends with two line feeds and then GS V 1, a partial cut.
        assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x1D, 'V'.code.toByte(), 1), test.copyOfRange(test.size - 5, test.size))
        val sticker = EscPos.forMode(PrintTemplates.PrintMode.STICKER_ONLY, rec, PrintTemplates.Template.FULL, 58, "Hledan", "Thanks")
        // GS k 73 prints Code 128. Its length byte also counts the "{B" code-set prefix, so a
        // 12-character job id gives 14.
        val barcode = byteArrayOf(0x1D, 0x6B, 73, (rec.job.length + 2).toByte()) + "{B${rec.job}".toByteArray()
        assertTrue(String(sticker, Charsets.ISO_8859_1).contains(String(barcode, Charsets.ISO_8859_1)))
        // GS ( k stores QR data. Its two length bytes are little-endian and count the three
        // function bytes, so a 300-character code gives 303, sent as 47 then 1.
        val qrStore = byteArrayOf(0x1D, '('.code.toByte(), 'k'.code.toByte(), ((rec.raw.length + 3) and 0xFF).toByte(),
            ((rec.raw.length + 3) shr 8).toByte(), 0x31, 0x50, 0x30) + rec.raw.toByteArray()
        assertTrue(String(sticker, Charsets.ISO_8859_1).contains(String(qrStore, Charsets.ISO_8859_1)))
        assertEquals(8, EscPos.qrModuleSize("JR-1", 32))
        // The same data gets larger modules on wider paper.
        assertTrue(EscPos.qrModuleSize(rec.raw, 32) < EscPos.qrModuleSize(rec.raw, 48))

        // At width 6, "cdefghij" is split into "cdefgh" and "ij", the empty line stays as "", and
        // the run of spaces collapses to one.
        assertEquals(listOf("ab", "cdefgh", "ij", "", "k l"), PrintTemplates.wrap("ab cdefghij\n\nk   l", 6).let {
            listOf(it[0], it[1], it[2], it[3], it[4])
        })
        val full = PrintTemplates.receiptLines(PrintTemplates.Template.FULL, rec.copy(imei = ""), 32, "Thanks")
        // An empty IMEI drops its line, the footer comes last, and a dash rule fills the full
        // width.
        assertTrue(full.none { it.startsWith("IMEI:") } && full.last() == "Thanks" && full.contains("-".repeat(32)))
        val compact = PrintTemplates.receiptLines(PrintTemplates.Template.COMPACT, rec, 48, "Thanks")
        assertEquals("Job: JR-2026-0101 R-0101", compact[2])
        // 80 mm paper is the first width to get 48 columns; 79 mm still gets 32.
        assertEquals(48, PrintTemplates.colsFor(80))
        assertEquals(32, PrintTemplates.colsFor(79))
    }
}
