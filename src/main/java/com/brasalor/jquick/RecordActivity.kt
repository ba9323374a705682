/*
 * Shows one job record taken from one of three intent extras: a scanned code decoded with the shop
 * keys, a bare job ID, or record JSON. For the first two sources, it then asks the server for a
 * newer copy on a single background thread. It uses the signed-in session when there is one and
 * the shop key otherwise, and posts results back through runOnUiThread to replace the shown
 * record. currentRecord and originalRaw hold what is on screen and the scanned text, and the print
 * buttons hand both to the preview screen. If the server demands 2FA, a banner opens verification,
 * and a successful result retries the fetch.
 */
package com.brasalor.jquick

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

class RecordActivity : Activity() {
    private lateinit var sourceLabel: TextView
    private lateinit var sourceProgress: ProgressBar
    private lateinit var jobOnlyNote: TextView
    private lateinit var twofaBanner: LinearLayout
    private lateinit var rowJob: TextView
    private lateinit var rowShop: TextView
    private lateinit var rowFault: TextView
    private lateinit var rowCharge: TextView
    private lateinit var detailRows: LinearLayout
    private lateinit var printTarget: TextView

    /**
     * Set only by showRecord; while null, the print buttons and the post-2FA retry do nothing.
     */
    private var currentRecord: JqCodec.JobRecord? = null
    /**
     * Stays empty for job-ID and JSON sources; it is forwarded to print preview and written into
     * each server copy's raw field.
     */
    private var originalRaw: String = ""
    /**
     * A single worker thread, so fetches run one at a time off the UI thread; it is stopped in
     * onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        UiInsets.applyToContent(this)

        sourceLabel = findViewById(R.id.source_label)
        sourceProgress = findViewById(R.id.source_progress)
        jobOnlyNote = findViewById(R.id.job_only_note)
        twofaBanner = findViewById(R.id.twofa_banner)
        rowJob = findViewById(R.id.row_job)
        rowShop = findViewById(R.id.row_shop)
        rowFault = findViewById(R.id.row_fault)
        rowCharge = findViewById(R.id.row_charge)
        detailRows = findViewById(R.id.detail_rows)
        printTarget = findViewById(R.id.print_target)

        // Rescanning finishes this screen instead of stacking a second record screen behind the
        // scanner.
        findViewById<Button>(R.id.btn_rescan).setOnClickListener {
            startActivity(Intent(this, ScanActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.btn_done).setOnClickListener { finish() }
        // Opens verification for a result; onActivityResult matches it by REQ_2FA.
        findViewById<Button>(R.id.btn_verify_2fa).setOnClickListener {
            startActivityForResult(
                Intent(this, TwoFaActivity::class.java).putExtra(TwoFaActivity.EXTRA_MODE, TwoFaActivity.MODE_VERIFY),
                REQ_2FA,
            )
        }

        findViewById<Button>(R.id.btn_print_sticker).setOnClickListener {
            openPrint(PrintTemplates.PrintMode.STICKER_ONLY)
        }
        findViewById<Button>(R.id.btn_print_receipt).setOnClickListener {
            openPrint(PrintTemplates.PrintMode.RECEIPT_ONLY)
        }
        findViewById<Button>(R.id.btn_print_both).setOnClickListener {
            openPrint(PrintTemplates.PrintMode.BOTH)
        }

        // Extras are tried in the order raw, job-only, JSON, and the first non-null one wins; with
        // none, the screen closes.
        val raw = intent.getStringExtra(EXTRA_RAW)
        val jobOnly = intent.getStringExtra(EXTRA_JOB_ONLY)
        val recordJson = intent.getStringExtra(EXTRA_RECORD_JSON)
        when {
            raw != null -> {
                val res = ShopKeys(this).decode(raw)
                // Any decode result other than Ok shows the damaged message and closes before
                // views are filled.
                if (res !is JqCodec.Result.Ok) {
                    Toast.makeText(this, getString(R.string.damaged), Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
                originalRaw = raw
                showRecord(res.record)
                sourceLabel.text = getString(R.string.source_code)
                // Check the server for a newer copy of this job.
                maybeFetchLatest(res.record.job)
            }
            jobOnly != null -> {
                // Only the format version and job ID are set, so every other row shows a dash
                // until a server copy replaces it.
                showRecord(JqCodec.JobRecord(JqCodec.FORMAT_VERSION, jobOnly, "", "", "", "", "", "", "", "", "", "", "", "", ""))
                jobOnlyNote.visibility = View.VISIBLE
                sourceLabel.text = getString(R.string.source_barcode)
                maybeFetchLatest(jobOnly)
            }
            recordJson != null -> {
                // A null result closes the screen; JSON-sourced records skip the server check.
                val rec = JqCodec.recordFromJsonText(recordJson, "")
                if (rec == null) { finish(); return }
                showRecord(rec)
                sourceLabel.text = getString(R.string.source_server)
            }
            else -> finish()
        }
        refreshPrintTarget()
    }

    /**
     * Re-reads the saved printer so a choice made on another screen shows on return.
     */
    override fun onResume() {
        super.onResume()
        refreshPrintTarget()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow tries to interrupt a running fetch; callbacks that still arrive check
        // isFinishing and isDestroyed before touching views.
        executor.shutdownNow()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful verification hides the banner and retries the fetch for the job now
        // shown.
        if (requestCode == REQ_2FA && resultCode == RESULT_OK) {
            twofaBanner.visibility = View.GONE
            val record = currentRecord ?: return
            maybeFetchLatest(record.job)
        }
    }

    private fun openPrint(mode: PrintTemplates.PrintMode) {
        val rec = currentRecord ?: return
        startActivity(
            Intent(this, PrintPreviewActivity::class.java)
                .putExtra(PrintPreviewActivity.EXTRA_RECORD_JSON, PrintPreviewActivity.recordJson(rec))
                .putExtra(PrintPreviewActivity.EXTRA_RAW, originalRaw)
                .putExtra(PrintPreviewActivity.EXTRA_MODE, mode.name),
        )
    }

    private fun refreshPrintTarget() {
        val printer = AppSettings(this).lastPrinterAny()
        // Shows the last saved printer of any kind with its kind label, or a fixed message when
        // none is saved.
        printTarget.text = if (printer != null) {
            "Printer: ${printer.name} (${printer.kind.label})"
        } else {
            "\u1015\u101b\u1004\u103a\u1010\u102c \u1019\u101b\u103d\u1031\u1038\u101b\u101e\u1031\u1038\u1015\u102b\u1018\u1030\u1038\u104b"
        }
    }

    /** Tries the freshest copy in the background; replaces the shown copy when one is found. */
    private fun maybeFetchLatest(jobId: String) {
        // A blank ID has nothing to look up; with neither a session nor a shop key there is no way
        // to ask the server, so the caller's label stays.
        if (jobId.isBlank()) return
        val settings = AppSettings(this)
        val auth = AuthStore(this)
        val base = settings.serverBase
        // Sign-in state is read once here, so the worker follows the branch chosen at call time.
        val signedIn = auth.isSignedIn
        if (!signedIn && settings.shopKey.isBlank()) return
        sourceLabel.text = getString(R.string.source_checking)
        sourceProgress.visibility = View.VISIBLE
        executor.execute {
            if (signedIn) {
                // Ok replaces the record, Needs2FA shows the banner, and any other result is
                // treated as a miss.
                when (val res = AuthApi.fetchRecordWithSession(base, auth.sessionToken, jobId)) {
                    is AuthApi.Fetch.Ok -> runOnUiThread { showServerCopy(res.record, res.updated) }
                    is AuthApi.Fetch.Needs2FA -> runOnUiThread {
                        // The screen may have closed while the request ran.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        sourceProgress.visibility = View.GONE
                        sourceLabel.text = getString(R.string.source_2fa)
                        twofaBanner.visibility = View.VISIBLE
                    }
                    else -> runOnUiThread { fetchMissed() }
                }
            } else {
                // A null result from the shop-key lookup counts as a miss.
                val fetched = ServerApi.fetchLatest(base, settings.shopKey, jobId)
                runOnUiThread {
                    if (fetched != null) showServerCopy(fetched.record, fetched.updated)
                    else fetchMissed()
                }
            }
        }
    }

    /**
     * Hides the spinner when the server gave no copy, leaving the shown record in place.
     */
    private fun fetchMissed() {
        if (isFinishing || isDestroyed) return
        sourceProgress.visibility = View.GONE
        // While the 2FA prompt is showing, keep its label instead of the unavailable note.
        if (twofaBanner.visibility != View.VISIBLE) {
            sourceLabel.text = getString(R.string.source_unavailable)
        }
    }

    private fun showServerCopy(record: JqCodec.JobRecord, updated: String) {
        if (isFinishing || isDestroyed) return
        sourceProgress.visibility = View.GONE
        jobOnlyNote.visibility = View.GONE
        // Keep the known shop when the server copy has none.
        val knownShop = currentRecord?.shop ?: ""
        // For example, a server copy with a blank shop shown over a record with shop "Main" keeps
        // "Main"; a non-blank server shop wins.
        var fresh = if (record.shop.isBlank() && knownShop.isNotBlank()) record.copy(shop = knownShop) else record
        // Keep the scanned code as the record's raw value.
        fresh = fresh.copy(raw = originalRaw)
        showRecord(fresh)
        val updatedAt = formatUpdated(updated)
        // A blank update time leaves just the server label, with no separator.
        sourceLabel.text = getString(R.string.source_server) + if (updatedAt.isNotEmpty()) " · $updatedAt" else ""
    }

    /**
     * Replaces T with a space and turns a trailing Z into " UTC", so "12T09Z" becomes "12 09 UTC";
     * text without Z only has T replaced, and blank input gives "".
     */
    private fun formatUpdated(iso: String): String =
        if (iso.isBlank()) "" else iso.replace('T', ' ').removeSuffix("Z") + if (iso.endsWith("Z")) " UTC" else ""

    /**
     * Fills the four fixed rows and rebuilds the detail list in row order, putting a divider
     * between blocks but not before the first.
     */
    private fun showRecord(r: JqCodec.JobRecord) {
        currentRecord = r
        val rows = RecordDisplay.rows(r)
        // Clearing first stops a later server copy from appending to the blocks of the earlier
        // record.
        detailRows.removeAllViews()
        var first = true
        for (row in rows) {
            when (row.kind) {
                RecordDisplay.Kind.JOB -> rowJob.text = row.value
                RecordDisplay.Kind.SHOP -> rowShop.text = row.value
                RecordDisplay.Kind.FAULT -> rowFault.text = row.value
                RecordDisplay.Kind.CHARGE -> rowCharge.text = row.value
                RecordDisplay.Kind.FIELD, RecordDisplay.Kind.SUMMARY -> {
                    if (!first) detailRows.addView(divider())
                    first = false
                    detailRows.addView(fieldBlock(row, r))
                }
            }
        }
    }

    private fun fieldBlock(row: RecordDisplay.Row, r: JqCodec.JobRecord): View {
        val block = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setPadding(0, dp(8), 0, dp(8))
        }
        val label = TextView(this).apply {
            setTextAppearance(R.style.JqFieldLabel)
            text = row.label
        }
        val value = TextView(this).apply {
            setTextAppearance(R.style.JqFieldValue)
            text = row.value
        }
        // The phone row is found by its label text, so renaming that label in RecordDisplay turns
        // off tap-to-dial; ACTION_DIAL opens the dialer without placing the call.
        if (row.label == "Customer Phone" && r.phone.isNotBlank()) {
            value.setTextColor(getColor(R.color.ink))
            value.paintFlags = value.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            value.setOnClickListener {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${r.phone}")))
            }
        }
        block.addView(label)
        block.addView(value)
        return block
    }

    private fun divider(): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
        setBackgroundColor(getColor(R.color.line))
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(8) gives 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_RAW = "raw"
        const val EXTRA_JOB_ONLY = "job_only"
        const val EXTRA_RECORD_JSON = "record_json"
        private const val REQ_2FA = 71
    }
}
