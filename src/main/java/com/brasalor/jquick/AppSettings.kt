/*
 * Persists app settings in one private SharedPreferences file. Each property reads its own key
 * with a fixed default and writes back with apply, so reads never return null. Shop name and
 * footer are resolved by fallback chains, in which a blank value at one level passes to the next.
 * The last printer is stored once per kind, along with a marker naming the kind saved most
 * recently, and lastPrinterAny reads the marker first and then that kind's entry.
 */
package com.brasalor.jquick

import android.content.Context

class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var serverBase: String
        get() = prefs.getString(KEY_BASE, DEFAULT_BASE) ?: DEFAULT_BASE
        set(value) {
            val clean = value.trim().trimEnd('/')
            prefs.edit().putString(KEY_BASE, clean.ifEmpty { DEFAULT_BASE }).apply()
        }

    /**
     * Trimmed on write and empty when unset.
     */
    var shopKey: String
        get() = prefs.getString(KEY_SHOP_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SHOP_KEY, value.trim()).apply()

    var onboardingDone: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDED, false)
        set(v) = prefs.edit().putBoolean(KEY_ONBOARDED, v).apply()

    var printShopName: String
        get() = prefs.getString(KEY_PRINT_SHOP, "") ?: ""
        set(v) = prefs.edit().putString(KEY_PRINT_SHOP, v).apply()

    var serverShopName: String
        get() = prefs.getString(KEY_SERVER_SHOP, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SERVER_SHOP, v).apply()

    var printFooter: String
        get() = prefs.getString(KEY_PRINT_FOOTER, "") ?: ""
        set(v) = prefs.edit().putString(KEY_PRINT_FOOTER, v).apply()

    var serverFooter: String
        get() = prefs.getString(KEY_SERVER_FOOTER, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SERVER_FOOTER, v).apply()

    /** Phone-local wins, then server-pushed, then built-in default. */
    fun effectivePrintFooter(): String {
        // ifBlank treats whitespace as unset, so printFooter "  " with serverFooter "" yields
        // DEFAULT_FOOTER.
        val local = printFooter.ifBlank { serverFooter }
        return local.ifBlank { DEFAULT_FOOTER }
    }

    /** Paper width in mm; defaults to 58. */
    var paperMm: Int
        get() = prefs.getInt(KEY_PAPER_MM, 58)
        set(v) = prefs.edit().putInt(KEY_PAPER_MM, v).apply()

    /** Which receipt preset the print action uses; defaults to "FULL". */
    var receiptTemplate: String
        get() = prefs.getString(KEY_RECEIPT_TEMPLATE, "FULL") ?: "FULL"
        set(v) = prefs.edit().putString(KEY_RECEIPT_TEMPLATE, v).apply()

    /** Phone-local name wins, then the record's shop, then the server-pushed name. */
    fun effectivePrintShopName(recordShop: String): String =
        printShopName.ifBlank { recordShop }.ifBlank { serverShopName }

    // ── Last-used printer per kind, stored as the "Printer.storageValue()" string. ──

    fun lastPrinter(kind: PrinterManager.Kind): PrinterManager.Printer? {
        val v = prefs.getString(printerKey(kind), "") ?: ""
        // A blank stored value means no printer of this kind was saved, and it returns null
        // without parsing.
        return if (v.isBlank()) null else PrinterManager.Printer.parse(v)
    }

    fun setLastPrinter(printer: PrinterManager.Printer) {
        // Both keys are written in one edit, so the last-kind marker is set together with the
        // entry that lastPrinterAny will look up.
        prefs.edit()
            .putString(printerKey(printer.kind), printer.storageValue())
            .putString(KEY_PRINTER_LAST_KIND, printer.kind.name)
            .apply()
    }

    /**
     * Returns the last-used printer of whichever kind was saved most recently.
     */
    fun lastPrinterAny(): PrinterManager.Printer? {
        val saved = prefs.getString(KEY_PRINTER_LAST_KIND, "") ?: ""
        // valueOf throws for an empty or unknown name, such as when nothing was saved yet or the
        // enum constant was renamed. The catch turns this into null instead of a crash.
        val kind = try { PrinterManager.Kind.valueOf(saved) } catch (e: Exception) { null }
        return kind?.let { lastPrinter(it) }
    }

    /**
     * The key comes from the lowercased enum name, so renaming a Kind constant leaves its saved
     * printer unreachable.
     */
    private fun printerKey(kind: PrinterManager.Kind) = "printer_last_${kind.name.lowercase()}"

    companion object {
        /**
         * Renaming this file or any key below makes existing installs lose their stored values.
         */
        private const val PREFS = "jquick_settings"
        private const val KEY_BASE = "server_base"
        private const val KEY_SHOP_KEY = "shop_key"
        private const val KEY_ONBOARDED = "onboarding_done"
        private const val KEY_PRINT_SHOP = "print_shop_name"
        private const val KEY_SERVER_SHOP = "server_shop_name"
        private const val KEY_PRINT_FOOTER = "print_footer"
        private const val KEY_SERVER_FOOTER = "server_footer"
        private const val KEY_PAPER_MM = "paper_mm"
        private const val KEY_RECEIPT_TEMPLATE = "receipt_template"
        private const val KEY_PRINTER_LAST_KIND = "printer_last_kind"
        /**
         * Used as the last fallback in effectivePrintFooter.
         */
        const val DEFAULT_FOOTER = "Thank you."
        /**
         * Getter default when unset, and setter fallback when the cleaned input is empty.
         */
        const val DEFAULT_BASE = "https://server.example"
    }
}
