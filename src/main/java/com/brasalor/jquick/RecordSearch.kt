package com.brasalor.jquick

/**
 * Shared record-search rules for the History/Search quick filter.
 *
 * **Quick filter** is a case-insensitive substring match across customer, model, phone, IMEI,
 * job ID, check-results summary, fault, date/time, tech, and shop display name — *not*
 * job-number-only. Job numbers are checked first via [matchesJobNo].
 */
object RecordSearch {

    /**
     * Quick-filter match for a single [JqCodec.JobRecord].
     * Empty / whitespace query matches all rows.
     */
    @JvmStatic
    fun matches(r: JqCodec.JobRecord, query: String): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        if (matchesJobNo(r.jobNo, q)) return true
        val haystack = arrayOf(r.cust, r.model, r.phone, r.imei, r.job, r.sum, r.fault, r.ts, r.tech, r.shop)
        return haystack.any { it.lowercase().contains(q) }
    }

    /**
     * Case-insensitive substring match of the trimmed query against the trimmed job number.
     * Empty / whitespace query matches everything.
     */
    @JvmStatic
    fun matchesJobNo(jobNo: String, query: String): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        val j = jobNo.trim().lowercase()
        if (j.contains(q)) return true
        val qd = q.trimStart(*charArrayOf())
        val jd = j.trimStart(*charArrayOf())
        if (jd.contains(qd)) return true
        return false
    }
}
