/*
 * Accepts manual entry only as a trimmed JR- job id, otherwise null.
 */
package com.brasalor.jquick

/**
 * What the manual-entry field accepts: a JR- job id. [text] is trimmed;
 * null when it doesn't start with "JR-".
 */
object LabelScan {
    @JvmStatic
    fun jobId(text: String): String? {
        // Strips control characters as well as spaces from both ends.
        val trimmed = text.trim { it <= ' ' }
        return if (trimmed.startsWith("JR-")) trimmed else null
    }
}
