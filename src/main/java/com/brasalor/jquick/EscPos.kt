package com.brasalor.jquick

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

/**
 * ESC/POS raw-byte renderer for thermal printers (58mm / 80mm).
 * Labels are built from the template lines with ESC/POS bold, barcode and QR
 * commands rather than a rasterized bitmap.
 */
object EscPos {
    private const val ESC = 0x1B
    private const val GS = 0x1D

    /** QR module-size policy. Whole modules only, clamped to 2..8. Usable
     *  width is 384 px (58mm) or 576 px (80mm), divided by the symbol width
     *  plus a 4-module quiet zone each side. */
    @JvmStatic
    fun qrModuleSize(text: String, cols: Int): Int {
        // Anything up to 32 columns is treated as 58mm paper.
        val usablePx = if (cols <= 32) 384 else 576 // 58mm : 80mm
        // Whole modules only, so the result rounds down. For example, a 57-module symbol on 58mm
        // paper gives 384 / (57 + 8) = 5. A 25-module symbol gives 384 / 33 = 11, which is clamped
        // to 8.
        return (usablePx / (qrModules(text) + 8)).coerceIn(2, 8)
    }

    /** Modules per side of the QR symbol for [text] at error level M, without margin. */
    @JvmStatic
    fun qrModules(text: String): Int = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, 0, 0,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
              EncodeHintType.CHARACTER_SET to "UTF-8",
              EncodeHintType.MARGIN to 0)).width

    @JvmStatic
    fun receipt(r: JqCodec.JobRecord, template: PrintTemplates.Template,
                jqText: String?, paperMm: Int, shopName: String,
                footer: String): ByteArray {
        val cols = PrintTemplates.colsFor(paperMm)
        return Builder()
            .textLines(PrintTemplates.receiptLines(template, r, cols, footer), bold = 1)
            .feed()
            .apply { if (jqText != null) qrBlock(jqText, shopName, qrModuleSize(jqText, cols)) }
            .cut()
            .build()
    }

    @JvmStatic
    fun sticker(r: JqCodec.JobRecord, jqText: String?, paperMm: Int,
                shopName: String): ByteArray {
        val cols = PrintTemplates.colsFor(paperMm)
        return Builder()
            .textLines(PrintTemplates.stickerLines(r, cols), bold = 1)
            .apply { if (r.job.isNotBlank()) feed().code128(r.job) }
            .apply { if (jqText != null) feed().qrBlock(jqText, shopName, minOf(4, qrModuleSize(jqText, cols))) }
            .cut()
            .build()
    }

    @JvmStatic
    fun testPrint(shopName: String): ByteArray = Builder()
        .textLines(buildList {
            add("J REPAIR"); add("J Quick - test print")
            if (shopName.isNotBlank()) add(shopName)
            add("This printer works.")
        }, bold = 1)
        .cut().build()

    @JvmStatic
    fun forMode(mode: PrintTemplates.PrintMode, r: JqCodec.JobRecord,
                receiptTemplate: PrintTemplates.Template, paperMm: Int,
                shopName: String, footer: String): ByteArray {
        // The QR carries the record's original wire text; a blank one prints no QR.
        val jqText = r.raw.ifBlank { null }
        return when (mode) {
            PrintTemplates.PrintMode.STICKER_ONLY ->
                sticker(r, jqText, paperMm, shopName)
            PrintTemplates.PrintMode.RECEIPT_ONLY ->
                receipt(r, receiptTemplate, jqText, paperMm, shopName, footer)
            PrintTemplates.PrintMode.BOTH ->
                receipt(r, receiptTemplate, jqText, paperMm, shopName, footer) +
                sticker(r, jqText, paperMm, shopName)
        }
    }

    /** Accumulates ESC/POS command bytes. */
    private class Builder {
        val out = ByteArrayOutputStream()
        fun bytes(vararg b: Int): Builder {
            b.forEach { out.write(it and 0xFF) }; return this
        }
        fun raw(b: ByteArray): Builder { out.write(b); return this }

        /** Print each line. The FIRST [bold] lines are bolded; bold is toggled per line and
         *  always reset afterwards. */
        fun textLines(lines: List<String>, bold: Int): Builder {
            // ESC @ resets bold and alignment, so every block starts from printer defaults
            // whatever came before it.
            bytes(ESC, 0x40)             // init printer
            bytes(ESC, 0x61, 0)
            lines.forEachIndexed { i, line ->
                if (i < bold) bytes(ESC, 0x45, 1)
                raw(line.toByteArray())
                feed()
                // Turning bold off here means only the first lines are bold. Every later line
                // prints regular.
                if (i < bold) bytes(ESC, 0x45, 0)
            }
            return this
        }
        fun feed(n: Int = 1): Builder { repeat(n) { bytes(0x0A) }; return this }
        fun align(a: Int): Builder { bytes(ESC, 0x61, a); return this }
        fun qr(text: String, moduleSize: Int): Builder {
            val data = text.toByteArray()
            // The stored length counts the data plus the three bytes 0x31 0x50 0x30 and is split
            // little-endian. For example, 300 data bytes give pL = 303, sent as 0x2F then 0x01.
            val pL = data.size + 3; val pH = pL shr 8
            // The GS ( k sequence runs in order: select model 2, set module size, set error level,
            // store data, then print the stored symbol.
            bytes(GS, '('.code, 'k'.code, 4, 0, 0x31, 0x41, 0x32, 0) // model 2
            bytes(GS, '('.code, 'k'.code, 3, 0, 0x31, 0x43, moduleSize)
            bytes(GS, '('.code, 'k'.code, 3, 0, 0x31, 0x45, 0x31)    // ECC M
            bytes(GS, '('.code, 'k'.code, pL and 0xFF, pH, 0x31, 0x50, 0x30)
            raw(data)
            bytes(GS, '('.code, 'k'.code, 3, 0, 0x31, 0x51, 0x30)    // print
            return this
        }
        fun code128(text: String, height: Int = 60): Builder {
            // Function B data opens with its code set, here "{B" (printable ASCII).
            val data = "{B$text".toByteArray(Charsets.US_ASCII)
            bytes(GS, 0x68, height)      // height
            bytes(GS, 0x48, 2)           // HRI below
            // The data length goes out as a single byte, because bytes() masks every value to
            // 0..255.
            bytes(GS, 0x6B, 73, data.size)
            raw(data)
            return this
        }
        /** Centred line, then alignment back to left. */
        fun centredLine(s: String): Builder {
            align(1); raw(s.toByteArray()); feed(); align(0)
            return this
        }
        /**
         * Two line feeds come before GS V 1, the partial cut.
         */
        fun cut(): Builder { bytes(0x0A, 0x0A, GS, 'V'.code, 1); return this }
        fun build(): ByteArray = out.toByteArray()
    }

    private fun Builder.qrBlock(jqText: String, shopName: String, module: Int) {
        // The QR is centred, and alignment returns to left so the following text is unaffected.
        align(1)
        qr(jqText, module)
        align(0)
        if (shopName.isNotBlank()) {
            centredLine(shopName)
        }
    }
}
