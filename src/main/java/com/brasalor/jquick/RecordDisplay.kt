/*
 * Turns a job record into labelled rows for the record screen and into title and subtitle text for
 * history cards. rows always returns twelve rows in fixed order, plus Issued By only when app is
 * non-blank. Kind tells RecordActivity where each row goes: JOB, SHOP, FAULT and CHARGE fill fixed
 * views, while FIELD and SUMMARY are stacked in order in the detail list.
 */
package com.brasalor.jquick

/**
 * Maps a decoded job record to the display rows the Record screen shows.
 */
object RecordDisplay {
    enum class Kind {
        JOB,
        SHOP,
        FAULT,
        CHARGE,
        FIELD,
        SUMMARY,
    }

    data class Row(
        val label: String,
        val value: String,
        val kind: Kind,
    )

    @JvmStatic
    fun rows(r: JqCodec.JobRecord): List<Row> {
        val out = ArrayList<Row>()
        /**
         * Receipt No. comes from jobNo, while the job ID is an ordinary detail field.
         */
        out.add(Row("Receipt No.", shown(r.jobNo), Kind.JOB))
        out.add(Row("Job ID", shown(r.job), Kind.FIELD))
        out.add(Row("Shop", shown(r.shop), Kind.SHOP))
        out.add(Row("Fault / Error", shown(r.fault), Kind.FAULT))
        out.add(Row("Charge", shown(r.charge), Kind.CHARGE))
        out.add(Row("Date", shown(r.ts), Kind.FIELD))
        out.add(Row("Technician", shown(r.tech), Kind.FIELD))
        out.add(Row("Customer", shown(r.cust), Kind.FIELD))
        out.add(Row("Customer Phone", shown(r.phone), Kind.FIELD))
        out.add(Row("Device", shown(r.model), Kind.FIELD))
        out.add(Row("IMEI / Serial", shown(r.imei), Kind.FIELD))
        out.add(Row("Check Results", shown(r.sum), Kind.SUMMARY))
        /**
         * Issued By is omitted rather than dashed when blank, and its value is not passed through
         * shown.
         */
        if (!r.app.isBlank()) out.add(Row("Issued By", r.app, Kind.FIELD))
        return out
    }

    /**
     * Whitespace-only text also counts as blank and becomes a dash.
     */
    @JvmStatic
    fun shown(s: String): String = if (s.isBlank()) "—" else s

    /** One line for history cards: prefer customer, then device, then ID. */
    @JvmStatic
    fun historyTitle(r: JqCodec.JobRecord): String =
        when {
            r.cust.isNotBlank() -> r.cust
            r.model.isNotBlank() -> r.model
            r.job.isNotBlank() -> r.job
            else -> "Job record"
        }

    /**
     * Model is added only when a customer exists, because otherwise historyTitle already shows it.
     * For example, time "10:00", no receipt number, job "J7", no customer and fault "screen" give
     * "10:00 · J7 · screen"; all blank gives "".
     */
    @JvmStatic
    fun historySubtitle(r: JqCodec.JobRecord): String {
        val parts = ArrayList<String>()
        if (r.ts.isNotBlank()) parts.add(r.ts)
        // Without a receipt number, show the job ID instead.
        if (r.jobNo.isBlank() && r.job.isNotBlank()) parts.add(r.job)
        if (r.model.isNotBlank() && r.cust.isNotBlank()) parts.add(r.model)
        if (r.fault.isNotBlank()) parts.add(r.fault)
        return parts.joinToString(" · ")
    }
}
