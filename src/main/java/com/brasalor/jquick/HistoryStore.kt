/*
 * Keeps a capped, newest-first list of decoded job records with their scan times in private
 * SharedPreferences. Reads go through HistoryCodec.entries with the ShopKeys keyring and writes go
 * through HistoryCodec.serialize, so list, add and save all share the single KEY_JOBS string. add
 * rebuilds the whole list from list() and rewrites it in one edit.
 */
package com.brasalor.jquick

import android.content.Context
import android.content.SharedPreferences

/**
 * The on-device scan history. Each successfully decoded label is stored
 * through [HistoryCodec] in SharedPreferences, newest first.
 */
class HistoryStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Entry(val record: JqCodec.JobRecord, val scannedAt: Long)

    /**
     * An absent key passes null to HistoryCodec.entries, and each returned pair becomes an Entry.
     */
    fun list(): List<Entry> =
        HistoryCodec.entries(prefs.getString(KEY_JOBS, null), ShopKeys(appContext).keyring())
            .map { (record, scannedAt) -> Entry(record, scannedAt) }

    /** Decode a label and record it (dedup by job id, newest first,
     *  capped). Anything that doesn't decode is ignored. */
    fun add(raw: String) {
        val result = ShopKeys(appContext).decode(raw)
        // Any non-Ok decode result returns here, before the preferences are read or written.
        if (result !is JqCodec.Result.Ok) return

        val job = result.record.job
        val entries = list().toMutableList()
        // A blank job id skips dedup, so such records can repeat. Rescanning job A when the list
        // is [B, A] removes A, then inserts it first, giving [A, B].
        if (job.isNotBlank()) entries.removeAll { it.record.job == job }
        entries.add(0, Entry(result.record, System.currentTimeMillis()))
        // take keeps the first 200, so the oldest entry drops off when a 201st is added.
        save(entries.take(MAX_ENTRIES))
    }

    fun clear() {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // following list() already sees no entries.
        prefs.edit().remove(KEY_JOBS).apply()
    }

    private fun save(entries: List<Entry>) {
        val records = entries.map { it.record to it.scannedAt }
        prefs.edit().putString(KEY_JOBS, HistoryCodec.serialize(records)).apply()
    }

    companion object {
        private const val PREFS = "jquick_history"
        private const val KEY_JOBS = "jobs"
        private const val MAX_ENTRIES = 200
    }
}
