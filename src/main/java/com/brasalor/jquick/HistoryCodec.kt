/*
 * Stores job history as a JSON array whose entries each hold the record's wire text, a timestamp
 * and a field snapshot. On reading, the wire text is decoded with the keyring first, and the
 * snapshot is used only when that decode fails.
 */
package com.brasalor.jquick

import org.json.JSONArray
import org.json.JSONObject

object HistoryCodec {

    @JvmStatic
    fun serialize(entries: List<Pair<JqCodec.JobRecord, Long>>): String {
        val arr = JSONArray()
        for ((r, at) in entries) {
            arr.put(JSONObject().apply {
                put("raw", r.raw)
                put("at", at)
                put("rec", snapshotJson(r))
            })
        }
        return arr.toString()
    }

    @JvmStatic
    fun entries(text: String?, keyring: JqCodec.Keyring): List<Pair<JqCodec.JobRecord, Long>> {
        if (text.isNullOrBlank()) return emptyList()
        // Blank or unparsable text gives an empty list rather than an exception.
        val arr = try {
            JSONArray(text)
        } catch (ex: Exception) {
            return emptyList()
        }
        val out = ArrayList<Pair<JqCodec.JobRecord, Long>>()
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val jq = o.optString("raw", "")
            // A missing timestamp reads as 0.
            val at = o.optLong("at", 0L)
            when (val r = JqCodec.decode(jq, keyring)) {
                is JqCodec.Result.Ok -> out.add(r.record to at)
                else -> {
                    // When the string doesn't decode, rebuild the job from the stored snapshot.
                    val snap = o.optJSONObject("rec") ?: continue
                    val rec = JqCodec.recordFromJson(snap, jq)
                    // A rebuilt record with a blank job is dropped.
                    if (rec.job.isNotBlank()) out.add(rec to at)
                }
            }
        }
        return out
    }

    /**
     * These keys are what the fallback in entries hands to recordFromJson, so renaming one here
     * changes what that fallback receives.
     */
    private fun snapshotJson(r: JqCodec.JobRecord): JSONObject =
        JSONObject().apply {
            put("v", r.v)
            put("job", r.job)
            put("receipt_no", r.jobNo)
            put("shop_name", r.shop)
            put("ts", r.ts)
            put("tech", r.tech)
            put("cust", r.cust)
            put("phone", r.phone)
            put("model", r.model)
            put("imei", r.imei)
            put("fault", r.fault)
            put("charge", r.charge)
            put("sum", r.sum)
            put("app", r.app)
            put("jq", r.raw)
        }
}
