/*
 * Shows the main screen: scanned history on the device and job hits from the shop server, both in
 * one list. If onboarding is not done, it opens the wizard instead. Each keystroke in the search
 * box filters local entries at once. It also schedules a delayed server search on a single
 * background thread. Results come back on the UI thread and go to HistoryAdapter, which drops
 * server jobs already held locally. Tapping a row opens the record screen, long-pressing offers a
 * reprint, and the scan button checks camera permission first.
 */
package com.brasalor.jquick

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.Executors

class MainActivity : Activity() {

    companion object {
        /**
         * The request code is matched in onRequestPermissionsResult, and results with any other
         * code are ignored.
         */
        private const val REQ_CAMERA = 41
        /**
         * How long typing must pause before a server search is sent.
         */
        private const val SEARCH_DEBOUNCE_MS = 700L
        /**
         * Tags the pending search runnable, so removeCallbacksAndMessages(SEARCH_TOKEN) cancels
         * only that one and leaves other posted work alone.
         */
        private val SEARCH_TOKEN = Any()
    }

    private lateinit var history: HistoryStore
    private lateinit var listView: ListView
    private lateinit var emptyView: TextView
    private lateinit var labelView: TextView
    private lateinit var adapter: HistoryAdapter
    /**
     * A single thread makes server searches run one at a time, in the order they were posted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Goes up on every keystroke. A response is applied only if the seq it captured still equals
     * this value, so answers to older queries are dropped.
     */
    private var serverSearchSeq = 0

    /** A local history entry or a job found on the shop server. */
    sealed class RowItem {
        abstract val record: JqCodec.JobRecord

        data class Local(val entry: HistoryStore.Entry) : RowItem() {
            override val record: JqCodec.JobRecord
                get() = entry.record
        }

        data class Server(override val record: JqCodec.JobRecord) : RowItem()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settings = AppSettings(this)
        // Returning right after finish() keeps the layout and lateinit fields from being set up
        // for an activity that is closing.
        if (!settings.onboardingDone) {
            startActivity(Intent(this, WizardActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        UiInsets.applyToContent(this)
        history = HistoryStore(this)
        adapter = HistoryAdapter()

        listView = findViewById(R.id.history_list)
        emptyView = findViewById(R.id.history_empty)
        labelView = findViewById(R.id.history_label)
        listView.adapter = adapter
        // Tap -> open the record screen.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.itemAt(position) ?: return@setOnItemClickListener
            // Local rows pass the raw scanned text. Server rows have no raw text, so their record
            // is sent as JSON instead.
            when (item) {
                is RowItem.Local -> startActivity(
                    Intent(this, RecordActivity::class.java)
                        .putExtra(RecordActivity.EXTRA_RAW, item.entry.record.raw)
                )
                is RowItem.Server -> startActivity(
                    Intent(this, RecordActivity::class.java)
                        .putExtra(RecordActivity.EXTRA_RECORD_JSON, PrintPreviewActivity.recordJson(item.record))
                )
            }
        }
        // Long-press -> pick a print mode and reprint that record.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val item = adapter.itemAt(position) ?: return@setOnItemLongClickListener false
            showReprintMenu(item)
            // Returning true consumes the long press, so the tap listener does not also fire.
            true
        }

        findViewById<Button>(R.id.btn_scan).setOnClickListener { startScan() }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Search — re-filter as the user types.
        findViewById<EditText>(R.id.search_box).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty query, which shows all local entries and clears
                // the server hits.
                val q = s?.toString().orEmpty()
                adapter.filter(q)
                scheduleServerSearch(q)
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so entries saved on other screens appear, and the current query
        // is applied again.
        adapter.reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts any search in flight and drops a pending delayed search, so no callback
        // touches the views after destroy.
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
    }

    private fun showReprintMenu(item: RowItem) {
        val rec = item.record
        // Server items carry no raw text, so an empty string is passed.
        val raw = (item as? RowItem.Local)?.entry?.record?.raw.orEmpty()
        val modes = PrintTemplates.PrintMode.values()
        // The title uses jobNo and falls back to job when jobNo is blank.
        AlertDialog.Builder(this)
            .setTitle("Reprint — ${rec.jobNo.ifBlank { rec.job }}")
            .setItems(modes.map { it.label }.toTypedArray()) { _, which ->
                startActivity(
                    Intent(this, PrintPreviewActivity::class.java)
                        .putExtra(PrintPreviewActivity.EXTRA_RECORD_JSON, PrintPreviewActivity.recordJson(rec))
                        .putExtra(PrintPreviewActivity.EXTRA_RAW, raw)
                        .putExtra(PrintPreviewActivity.EXTRA_MODE, modes[which].name)
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun scheduleServerSearch(query: String) {
        val trimmed = query.trim()
        // The counter is bumped before any early return, so even a short or unauthorised query
        // makes in-flight responses stale.
        val seq = ++serverSearchSeq
        handler.removeCallbacksAndMessages(SEARCH_TOKEN)
        // A query of zero or one character clears the server hits without any network call.
        if (trimmed.length < 2) {
            adapter.setServerResults(emptyList(), needs2FA = false)
            return
        }
        val settings = AppSettings(this)
        val auth = AuthStore(this)
        // A search needs either a signed-in session or a shop key. Without both, nothing is
        // scheduled and earlier server hits stay on screen.
        if (!auth.isSignedIn && settings.shopKey.isBlank()) return
        // Each keystroke removes the previous pending post. For example, typing "ab" and then
        // "abc" within 700 ms sends only "abc".
        handler.postAtTime({
            executor.execute {
                // Sends the session token when signed in and the shop key otherwise, never both.
                // The result's first value holds the records and the second the 2FA flag.
                val result = AuthApi.searchRecords(
                    settings.serverBase,
                    trimmed,
                    if (auth.isSignedIn) auth.sessionToken else null,
                    if (!auth.isSignedIn) settings.shopKey else null,
                )
                runOnUiThread {
                    // Skips the update if the activity is gone or a newer query has started. A
                    // null result leaves the current list unchanged.
                    if (isFinishing || isDestroyed || seq != serverSearchSeq) return@runOnUiThread
                    if (result != null) adapter.setServerResults(result.first, result.second)
                }
            }
        }, SEARCH_TOKEN, SystemClock.uptimeMillis() + SEARCH_DEBOUNCE_MS)
    }

    private fun startScan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, ScanActivity::class.java))
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        // An empty grantResults array, which a cancelled request gives, is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, ScanActivity::class.java))
        } else {
            AlertDialog.Builder(this)
                .setTitle("Camera needed")
                .setMessage("ကုဒ် ဖတ်ဖို့ ကင်မရာ လိုပါတယ်နော်။")
                .setPositiveButton("Open Settings") { _, _ ->
                    // Direct the user to the app's settings to grant the permission.
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    )
                }
                .setNegativeButton("Not now", null)
                .show()
        }
    }

    /** Local history followed by server-side job hits. */
    private inner class HistoryAdapter : BaseAdapter() {
        /**
         * The full history. localShown is its filtered view, and serverShown holds the server hits
         * with no job already in local history.
         */
        private var all: List<HistoryStore.Entry> = emptyList()
        private var localShown: List<HistoryStore.Entry> = emptyList()
        private var serverShown: List<JqCodec.JobRecord> = emptyList()
        private var query: String = ""
        private var serverNeeds2FA = false

        fun reload() { all = history.list(); applyFilter() }

        fun filter(q: String) { query = q.trim(); applyFilter() }

        fun setServerResults(records: List<JqCodec.JobRecord>, needs2FA: Boolean) {
            serverNeeds2FA = needs2FA
            // Duplicates are checked against all entries, not just the filtered ones, so a local
            // entry hidden by the filter still suppresses the server copy of its job.
            val localJobs = all.map { it.record.job }.toSet()
            serverShown = records.filter { it.job !in localJobs }
            applyFilter()
        }

        private fun applyFilter() {
            // An empty query shows every entry. Otherwise RecordSearch decides the match.
            localShown = if (query.isEmpty()) all else all.filter { RecordSearch.matches(it.record, query) }
            notifyDataSetChanged()
            // Counts both sections. With 3 local matches and 2 server hits, the label shows "(5)",
            // but only when history is not empty.
            val total = localShown.size + serverShown.size
            val empty = total == 0
            emptyView.visibility = if (empty) View.VISIBLE else View.GONE
            listView.visibility = if (empty) View.GONE else View.VISIBLE
            labelView.text = buildString {
                append(getString(R.string.history_label))
                if (all.isNotEmpty()) append(" ($total)")
                // The 2FA notice is shown only while a query is active.
                if (serverNeeds2FA && query.isNotEmpty()) append(" · 2FA လိုပါတယ်")
            }
            // Any empty list with history present or a query typed gets the no-match text. Only
            // empty history with no query gets the default empty string.
            if (empty && (all.isNotEmpty() || query.isNotEmpty())) {
                emptyView.text = "ရှာတာ မတွေ့ပါဘူးနော်။"
            } else if (empty) {
                emptyView.text = getString(R.string.history_empty)
            }
        }

        /**
         * Local rows come first, then server rows. With 4 local rows shown, position 5 maps to
         * serverShown[1], and positions past the end give null.
         */
        fun itemAt(position: Int): RowItem? = when {
            position < localShown.size -> RowItem.Local(localShown[position])
            else -> serverShown.getOrNull(position - localShown.size)?.let { RowItem.Server(it) }
        }

        override fun getCount(): Int = localShown.size + serverShown.size
        /**
         * The non-null assertion holds only because ListView asks for positions below getCount.
         */
        override fun getItem(position: Int): Any = itemAt(position)!!
        /**
         * The id is just the position, so it changes whenever filtering moves rows.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when ListView offers one and inflates a new row otherwise.
            val v = convertView
                ?: LayoutInflater.from(this@MainActivity).inflate(R.layout.history_row, parent, false)
            val item = itemAt(position)!!
            val r = item.record
            v.findViewById<TextView>(R.id.row_jobno).text = r.jobNo
            v.findViewById<TextView>(R.id.row_title).text = RecordDisplay.historyTitle(r)
            v.findViewById<TextView>(R.id.row_charge).text = r.charge
            var subtitle = RecordDisplay.historySubtitle(r)
            // Server rows get a "server" tag. A blank subtitle leaves just "server", with no stray
            // separator.
            if (item is RowItem.Server) {
                subtitle = listOf(subtitle, "server")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            }
            v.findViewById<TextView>(R.id.row_subtitle).text = subtitle
            return v
        }
    }
}
