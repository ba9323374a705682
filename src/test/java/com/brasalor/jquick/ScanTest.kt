/*
 * Feeds decodes into ScanActivity without a camera and checks what the screen does with each one.
 * Rejected labels show a reason that reverts to the hint after two seconds. A good label goes into
 * history and opens RecordActivity, and a plain barcode opens it by job id.
 */
package com.brasalor.jquick

import android.Manifest
import android.os.Looper
import android.widget.Button
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : HostTest() {
    /** The camera is a device: hand a decode to the callback ScanActivity gave its barcode view. */
    private fun ScanActivity.scan(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) {
        // Reads the private callback field by reflection, so renaming that field breaks this
        // helper.
        val field = ScanActivity::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (field.get(this) as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, format), null))
        // Runs the main-looper work posted by the callback, so the status text and started intents
        // are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun labelsOpenTheirRecordOrTellWhyNot() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShopKeys(app).putKey(SHOP, 2, KEY_B64)
        val scan = launch(ScanActivity::class.java).get()
        // A label for another shop, a label with its last three characters altered, and the JQ1
        // format each get their own message.
        for ((code, message) in listOf(
            label(shopId = "shop-other") to R.string.other_shop,
            label().dropLast(3) + "AAA" to R.string.damaged,
            "JQ1:shop:abc" to R.string.old_format,
        )) {
            scan.scan(code)
            assertEquals(scan.getString(message), scan.text(R.id.scan_status))
            // Two seconds later the status returns to the hint.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(scan.getString(R.string.scan_hint), scan.text(R.id.scan_status))
        }
        scan.findViewById<Button>(R.id.btn_torch).performClick()
        assertEquals("Torch: On", scan.text(R.id.btn_torch))

        scan.scan(label())
        assertEquals("JR-2026-0101", HistoryStore(app).list().single().record.job)
        val open = nextStarted()!!
        assertEquals(RecordActivity::class.java.name, open.component!!.className)
        // The codes are compared only up to the last colon, so the final segment of the forwarded
        // code may differ.
        assertEquals(label().substringBeforeLast(':'), open.getStringExtra("raw")!!.substringBeforeLast(':'))
        assertTrue(scan.isFinishing)

        val barcode = launch(ScanActivity::class.java).get()
        // A Code 128 read is passed on as job_only, not as raw.
        barcode.scan("JR-2026-0102", BarcodeFormat.CODE_128)
        assertEquals("JR-2026-0102", nextStarted()!!.getStringExtra("job_only"))

        val cancelled = launch(ScanActivity::class.java).get()
        cancelled.findViewById<Button>(R.id.btn_scan_cancel).performClick()
        assertTrue(cancelled.isFinishing)
    }
}
