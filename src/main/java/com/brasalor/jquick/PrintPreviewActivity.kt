/*
 * Shows a text-and-QR preview of one saved job record and sends it to a printer. onCreate decodes
 * the record from the intent extras, picks the print mode and the last-used printer, wires the
 * buttons, then calls render. The mode buttons and a successful printer pick each change state and
 * call render again. render rebuilds the line preview from PrintTemplates, draws the QR image from
 * the record's raw text, and enables printing only when a printer is set. doPrint builds the bytes
 * on the UI thread, sends them on a single background thread, and posts the result to the status
 * line.
 */
package com.brasalor.jquick

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.brasalor.jquick.PrintTemplates.PrintMode
import com.brasalor.jquick.PrintTemplates.Template
import com.brasalor.jquick.PrinterManager.Printer
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.util.concurrent.Executors

/**
 * Print preview. Only mode re-selection and printer switching are offered.
 * The line preview is the plain text of [PrintTemplates], plus a real QR bitmap.
 *
 * Intent:
 *   record_json  — JqCodec.payloadJson of the saved record
 *   raw          — original QR text (drives the QR image when present)
 *   print_mode   — PrintTemplates.PrintMode name (optional)
 */
class PrintPreviewActivity : Activity() {
    companion object {
        const val EXTRA_RECORD_JSON = "record_json"
        const val EXTRA_RAW = "raw"
        const val EXTRA_MODE = "print_mode"
        /**
         * Request code that onActivityResult matches; results carrying any other code are ignored.
         */
        private const val REQ_PICKER = 71

        /** Serialize a saved record into the app's own JSON shape. */
        fun recordJson(r: JqCodec.JobRecord): String = JqCodec.payloadJson(
            v = JqCodec.FORMAT_VERSION, job = r.job, jobNo = r.jobNo, shop = r.shop,
            ts = r.ts, tech = r.tech, cust = r.cust, phone = r.phone,
            model = r.model, imei = r.imei, fault = r.fault, charge = r.charge,
            sum = r.sum, app = r.app,
        )
    }

    /**
     * Stays null only when decoding fails, and onCreate then finishes, so render and doPrint
     * return early instead of acting on null.
     */
    private var record: JqCodec.JobRecord? = null
    /**
     * Default mode, and also the fallback when the extra names no PrintMode constant.
     */
    private var mode = PrintMode.RECEIPT_ONLY
    private var printer: Printer? = null
    /**
     * A single worker thread, so print sends run one after another; it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var printerLabel: TextView
    private lateinit var linesView: TextView
    private lateinit var qrView: ImageView
    private lateinit var shopView: TextView
    private lateinit var noteView: TextView
    private lateinit var statusView: TextView
    private lateinit var printButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_preview)
        UiInsets.applyToContent(this)

        printerLabel = findViewById(R.id.preview_printer)
        linesView = findViewById(R.id.preview_lines)
        qrView = findViewById(R.id.preview_qr)
        shopView = findViewById(R.id.preview_shop)
        noteView = findViewById(R.id.preview_note)
        statusView = findViewById(R.id.print_status)
        printButton = findViewById(R.id.btn_do_print)

        val rj = intent.getStringExtra(EXTRA_RECORD_JSON)
        val raw = intent.getStringExtra(EXTRA_RAW).orEmpty()
        // The raw QR text is passed to the decoder with the JSON; render later reads r.raw to
        // decide whether to show the QR image.
        record = rj?.let { JqCodec.recordFromJsonText(it, raw) }
        val rec = record
        if (rec == null) {
            Toast.makeText(this, "ထုတ်စရာ မှတ်တမ်း မရှိပါဘူး။", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // A missing extra keeps the default name; an unknown name makes valueOf throw, which is
        // caught here and gives RECEIPT_ONLY.
        mode = try {
            PrintMode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: mode.name)
        } catch (e: Exception) { PrintMode.RECEIPT_ONLY }
        // May be null; render then disables the print button until a printer is picked.
        printer = AppSettings(this).lastPrinterAny()

        findViewById<Button>(R.id.btn_mode_sticker).setOnClickListener {
            mode = PrintMode.STICKER_ONLY; render()
        }
        findViewById<Button>(R.id.btn_mode_receipt).setOnClickListener {
            mode = PrintMode.RECEIPT_ONLY; render()
        }
        findViewById<Button>(R.id.btn_mode_both).setOnClickListener {
            mode = PrintMode.BOTH; render()
        }
        findViewById<Button>(R.id.btn_change_printer).setOnClickListener {
            startActivityForResult(Intent(this, PrinterPickerActivity::class.java), REQ_PICKER)
        }
        findViewById<Button>(R.id.btn_print_close).setOnClickListener { finish() }
        printButton.setOnClickListener { doPrint() }
        render()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Attempts to interrupt a send still running; its UI callback is then skipped by the
        // isFinishing/isDestroyed check in doPrint.
        executor.shutdownNow()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or an extra that parses to null, leaves the current printer as it was.
        if (requestCode == REQ_PICKER && resultCode == RESULT_OK) {
            val v = data?.getStringExtra(PrinterPickerActivity.EXTRA_PRINTER)
            val p = v?.let { Printer.parse(it) }
            // The picked printer is saved as the last one immediately, before any print has
            // succeeded.
            if (p != null) { printer = p; AppSettings(this).setLastPrinter(p); render() }
        }
    }

    /**
     * Any stored value other than "COMPACT" falls back to FULL, so STICKER is never chosen from
     * settings here.
     */
    private fun receiptTemplate(): Template = when (AppSettings(this).receiptTemplate) {
        "COMPACT" -> Template.COMPACT
        else -> Template.FULL
    }

    /**
     * Settings are read fresh on each call, so paper width, shop name and footer changes show on
     * the next render.
     */
    private fun render() {
        val r = record ?: return
        val app = AppSettings(this)
        // For example, 80 mm paper gives 48 columns and 58 mm gives 32.
        val cols = PrintTemplates.colsFor(app.paperMm)
        val shopName = app.effectivePrintShopName(r.shop)
        val lines = ArrayList<String>()
        when (mode) {
            PrintMode.STICKER_ONLY -> lines.addAll(PrintTemplates.stickerLines(r, cols))
            PrintMode.RECEIPT_ONLY ->
                lines.addAll(PrintTemplates.receiptLines(
                    receiptTemplate(), r, cols, app.effectivePrintFooter()))
            PrintMode.BOTH -> {
                lines.addAll(PrintTemplates.receiptLines(
                    receiptTemplate(), r, cols, app.effectivePrintFooter()))
                // BOTH prints the receipt first, then a divider framed by blank lines, then the
                // sticker lines.
                lines.add("")
                lines.add("— — — sticker — — —")
                lines.add("")
                lines.addAll(PrintTemplates.stickerLines(r, cols))
            }
        }
        linesView.text = lines.joinToString("\n")

        // Blank raw text hides the QR view and clears the shop name beneath it.
        if (r.raw.isNotBlank()) {
            qrView.visibility = View.VISIBLE
            // Encodes a 540-pixel square; if encoding fails, qrBitmap returns null and the view
            // keeps its previous image.
            qrBitmap(r.raw, 540)?.let { qrView.setImageBitmap(it) }
            shopView.text = shopName
            noteView.text = "ဖတ်ထားတဲ့ ကုဒ်အတိုင်းပဲ ထုတ်တာပါ။"
        } else {
            qrView.visibility = View.GONE
            shopView.text = ""
            noteView.text = "ကုဒ် မရှိလို့ စာသားပဲ ထုတ်ပါမယ်။"
        }

        val p = printer
        printerLabel.text = if (p != null) "Printer: ${p.name} (${p.kind.label})"
        else "ပရင်တာ မရွေးရသေးပါဘူး။"
        // A disabled button keeps doPrint from running without a printer; doPrint also returns
        // early on null.
        printButton.isEnabled = p != null
        // Status is set only when no printer is chosen; otherwise the earlier status, such as the
        // last print result, stays.
        if (p == null) statusView.text = "ပရင်တာ ရွေးပေးပါနော်။"
    }

    private fun doPrint() {
        val r = record ?: return
        val p = printer ?: return
        val app = AppSettings(this)
        val shopName = app.effectivePrintShopName(r.shop)
        // Record, mode, printer and settings are captured here, so the bytes sent reflect the
        // state at the moment of the tap.
        val bytes = EscPos.forMode(
            mode, r, receiptTemplate(), app.paperMm, shopName,
            app.effectivePrintFooter(),
        )
        statusView.text = "ထုတ်နေပါတယ်…"
        // The button is enabled again in the callback, whatever the result.
        printButton.isEnabled = false
        executor.execute {
            val result = PrinterManager.send(this, p, bytes)
            runOnUiThread {
                // The send can finish after the screen closes; the callback then touches no views.
                if (isFinishing || isDestroyed) return@runOnUiThread
                printButton.isEnabled = true
                when (result) {
                    is PrinterManager.SendResult.Ok -> {
                        // Only a successful send records this printer as the last used one.
                        AppSettings(this).setLastPrinter(p)
                        statusView.text = "ထုတ်ပြီးပါပြီနော်။"
                    }
                    is PrinterManager.SendResult.Failed ->
                        statusView.text = "ထုတ် မရပါဘူး။ ပြန်စမ်းပေးပါနော်။"
                }
            }
        }
    }

    /**
     * Copies the ZXing BitMatrix pixel by pixel, which is 291,600 setPixel calls at size 540; any
     * exception thrown by the encoder or the bitmap code yields null.
     */
    private fun qrBitmap(text: String, size: Int): Bitmap? = try {
        val m = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) for (y in 0 until size)
            bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        bmp
    } catch (e: Exception) { null }
}
