/*
 * Drives RecordActivity through its three ways in: a scanned code, a bare job id and a record
 * already given as JSON. The relay and keys come from HostTest. Each test starts the screen with
 * one extra and waits for background fetches through waitFor. It then reads the rows, the source
 * label and the intents the screen starts.
 */
package com.brasalor.jquick

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordTest : HostTest() {
    private fun open(extra: String, value: String) =
        launch(RecordActivity::class.java, Intent(app, RecordActivity::class.java).putExtra(extra, value)).get()

    /**
     * Each detail row is a LinearLayout whose second child holds the value; other children of
     * detail_rows are skipped.
     */
    private fun RecordActivity.details(): List<TextView> {
        val rows = findViewById<LinearLayout>(R.id.detail_rows)
        return (0 until rows.childCount).mapNotNull { (rows.getChildAt(it) as? LinearLayout)?.getChildAt(1) as? TextView }
    }

    @Test
    fun scannedCodeIsReplacedByTheRelaysNewerCopy() {
        ShopKeys(app).putKey(SHOP, 2, KEY_B64)
        AppSettings(app).shopKey = SHOP_KEY
        // The label carries 80000 Ks while the relay holds a newer copy, so a charge row showing
        // 85000 Ks proves the relay's copy replaced the scanned one.
        val record = open("raw", label(charge = "80000 Ks"))
        waitFor("the relay's copy") { record.text(R.id.row_charge) == "85000 Ks" }
        assertEquals(record.getString(R.string.source_server) + " · 2026-12-02 09:00:00 UTC", record.text(R.id.source_label))
        assertEquals("R-0101", record.text(R.id.row_job))

        // Tapping the phone value starts a dial intent with a tel: URI.
        record.details().first { it.text == "09420011223" }.performClick()
        assertEquals("tel:09420011223", nextStarted()!!.dataString)
        record.findViewById<Button>(R.id.btn_print_receipt).performClick()
        val print = nextStarted()!!
        assertEquals("RECEIPT_ONLY", print.getStringExtra("print_mode"))
        // The receipt print carries a code prefixed with the format version, the shop and key
        // version 2.
        assertTrue(print.getStringExtra("raw")!!.startsWith("JQ3:$SHOP:2:"))
    }

    @Test
    fun jobIdAloneAsksTheRelayWithTheSessionBehind2fa() {
        relay.enrol(OWNER, "JBSWY3DPEHPK3PXP")
        signIn()
        // A bare job id shows the job-only note, and the relay then asks for 2FA before it
        // answers.
        val record = open("job_only", "JR-2026-0102")
        assertEquals(View.VISIBLE, record.findViewById<View>(R.id.job_only_note).visibility)
        waitFor("the 2FA banner") { record.findViewById<View>(R.id.twofa_banner).visibility == View.VISIBLE }
        assertEquals(record.getString(R.string.source_2fa), record.text(R.id.source_label))

        record.findViewById<Button>(R.id.btn_verify_2fa).performClick()
        val verify = nextStarted()!!
        assertEquals("verify", verify.getStringExtra("twofa_mode"))
        // The test verifies at the relay directly, then hands the activity RESULT_OK so that it
        // fetches again with the now-verified session.
        AuthApi.twoFaVerify(relay.base, AuthStore(app).sessionToken, com.brasalor.jquick.stubs.RelayStandIn.totp("JBSWY3DPEHPK3PXP"))
        shadowOf(record).receiveResult(verify, Activity.RESULT_OK, null)
        waitFor("the record") { record.text(R.id.row_job) == "R-0102" }
        assertEquals(View.GONE, record.findViewById<View>(R.id.twofa_banner).visibility)
        assertEquals(View.GONE, record.findViewById<View>(R.id.job_only_note).visibility)
        assertEquals("40000 Ks", record.text(R.id.row_charge))
    }

    @Test
    fun recordJsonIsShownAsGiven() {
        val rec = JqCodec.recordFromJsonText(JqCodec.payloadJson(3, "JR-9", "R-9", "", "", "", "Ko Ko", "", "", "", "", "1 Ks", "", ""), "")!!
        val record = open("record_json", PrintPreviewActivity.recordJson(rec))
        assertEquals("1 Ks", record.text(R.id.row_charge))
        // A record given as JSON gets the server source label with no time suffix, unlike the
        // relay copy in the first test.
        assertEquals(record.getString(R.string.source_server), record.text(R.id.source_label))
        assertTrue(record.details().any { it.text == "Ko Ko" })
    }
}
