/*
 * Turns a job record into plain-text lines for a sticker or a receipt at a given column width; the
 * preview screen joins these same lines for display. receiptLines picks a slip builder for the
 * Template. Each builder adds fixed headings, rules of dashes and labelled field lines. Every
 * field goes through line and wrap, so a field line never exceeds the column count and blank
 * fields are dropped. colsFor turns the paper width into the column count the builders take.
 */
package com.brasalor.jquick

/**
 * Plain-text rendering of the print layouts; the on-screen preview shows
 * these same strings.
 */
object PrintTemplates {
    enum class PrintMode(val label: String) {
        STICKER_ONLY("QR sticker only"),
        RECEIPT_ONLY("Receipt only"),
        BOTH("Both"),
    }

    enum class Template(val label: String) {
        /** Detailed field-by-field layout. */
        FULL("Full slip"),
        /** Essentials only. */
        COMPACT("Compact slip"),
        /** Same layout as [stickerLines]. */
        STICKER("Phone sticker"),
    }

    /** Columns available for a paper width. */
    @JvmStatic
    fun colsFor(paperMm: Int): Int = if (paperMm >= 80) 48 else 32

    @JvmStatic
    fun rule(cols: Int): String = "-".repeat(cols)

    /** Word-wrap [text]: preserves explicit newlines, breaks long "words" that
     *  exceed [cols]. */
    @JvmStatic
    fun wrap(text: String, cols: Int): List<String> {
        // Example with cols 10 and "Fault found: no power": 5+1+6 is more than 10, so "Fault" is
        // emitted. Then "found: no" fits in 9 columns, and "power" starts a new line.
        val out = ArrayList<String>()
        for (raw in text.split("\n")) {
            var line = ""
            for (word in raw.split(" ")) {
                // Repeated spaces produce empty pieces that are skipped, so runs of spaces
                // collapse to one.
                if (word.isEmpty()) continue
                var w = word
                // A word longer than cols first flushes the pending line, then emits cols-wide
                // chunks; the remainder joins the line being built. With cols 4, "abcdefghij"
                // gives "abcd", "efgh", then "ij".
                while (w.length > cols) {
                    if (line.isNotEmpty()) { out.add(line); line = "" }
                    out.add(w.substring(0, cols))
                    w = w.substring(cols)
                }
                if (line.isEmpty()) line = w
                else if (line.length + 1 + w.length <= cols) line = "$line $w"
                else { out.add(line); line = w }
            }
            // Added even when empty, so a blank input line stays a blank output line and an empty
            // footer still yields one empty line.
            out.add(line)
        }
        return out
    }

    /** "Label value" line, wrapped; blank values are omitted. */
    private fun line(label: String, value: String, cols: Int): List<String> =
        if (value.isBlank()) emptyList() else wrap("$label $value", cols)

    /** Full slip: every field, grouped between rules. */
    @JvmStatic
    fun fullSlip(r: JqCodec.JobRecord, cols: Int, footer: String): List<String> {
        // Fields follow a fixed order in groups; blank fields drop out, but the three rules always
        // print.
        val lines = ArrayList<String>()
        lines.add("J REPAIR")
        lines.add("by Jane Doe - job record")
        lines.add(rule(cols))
        lines.addAll(line("Date:", r.ts, cols))
        lines.addAll(line("Job:", r.job, cols))
        lines.addAll(line("Receipt No.:", r.jobNo, cols))
        lines.addAll(line("Device:", r.model, cols))
        lines.addAll(line("IMEI:", r.imei, cols))
        lines.addAll(line("Customer:", r.cust, cols))
        lines.addAll(line("Phone:", r.phone, cols))
        lines.add(rule(cols))
        lines.addAll(line("Summary:", r.sum, cols))
        lines.addAll(line("Fault found:", r.fault, cols))
        lines.addAll(line("Charge:", r.charge, cols))
        lines.addAll(line("Technician:", r.tech, cols))
        lines.add(rule(cols))
        lines.addAll(wrap(footer, cols))
        return lines
    }

    /** Compact slip — essentials only. */
    @JvmStatic
    fun compactSlip(r: JqCodec.JobRecord, cols: Int, footer: String): List<String> {
        val lines = ArrayList<String>()
        lines.add("J REPAIR")
        lines.add(rule(cols))
        // Job and receipt number share one line, joined by two spaces; when both are blank, the
        // Job line is omitted.
        val head = listOf(r.job, r.jobNo).filter { it.isNotBlank() }.joinToString("  ")
        lines.addAll(line("Job:", head, cols))
        lines.addAll(line("Date:", r.ts, cols))
        lines.addAll(line("Device:", r.model, cols))
        lines.addAll(line("Customer:", r.cust, cols))
        lines.addAll(line("Fault:", r.fault, cols))
        lines.addAll(line("Charge:", r.charge, cols))
        lines.add(rule(cols))
        lines.addAll(wrap(footer, cols))
        return lines
    }

    /** Sticker text: receipt number, job, then customer and device details. */
    @JvmStatic
    fun stickerLines(r: JqCodec.JobRecord, cols: Int = 32): List<String> {
        // The receipt number and the unlabelled job text appear only when non-blank; the other
        // fields are skipped through line when blank.
        val lines = ArrayList<String>()
        lines.add("J REPAIR - JOB")
        if (r.jobNo.isNotBlank()) lines.addAll(wrap("Receipt No.: ${r.jobNo}", cols))
        if (r.job.isNotBlank()) lines.addAll(wrap(r.job, cols))
        lines.addAll(line("Customer:", r.cust, cols))
        lines.addAll(line("Phone:", r.phone, cols))
        lines.addAll(line("Device:", r.model, cols))
        lines.addAll(line("Fault:", r.fault, cols))
        lines.addAll(line("Date:", r.ts, cols))
        return lines
    }

    @JvmStatic
    fun receiptLines(
        template: Template,
        r: JqCodec.JobRecord,
        cols: Int,
        footer: String,
    ): List<String> = when (template) {
        // FULL and COMPACT end with the wrapped footer; STICKER ignores the footer.
        Template.FULL -> fullSlip(r, cols, footer)
        Template.COMPACT -> compactSlip(r, cols, footer)
        Template.STICKER -> stickerLines(r, cols)
    }
}
