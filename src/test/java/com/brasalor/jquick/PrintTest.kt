package com.brasalor.jquick

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PrintTest : HostTest() {
    private fun record(): JqCodec.JobRecord {
        ShopKeys(app).putKey(SHOP, 2, KEY_B64)
        return (ShopKeys(app).decode(label()) as JqCodec.Result.Ok).record
    }

    private fun preview(mode: String = "RECEIPT_ONLY"): PrintPreviewActivity {
        val r = record()
        return launch(PrintPreviewActivity::class.java, Intent(app, PrintPreviewActivity::class.java)
            .putExtra("record_json", PrintPreviewActivity.recordJson(r)).putExtra("raw", r.raw)
            .putExtra("print_mode", mode)).get()
    }

    @Test
    fun previewPrintsOnTheChosenWifiPrinter() {
        AppSettings(app).paperMm = 80
        val preview = preview()
        assertFalse(preview.findViewById<Button>(R.id.btn_do_print).isEnabled)
        assertTrue(preview.text(R.id.preview_lines).contains("-".repeat(48)))
        assertTrue(preview.text(R.id.preview_lines).contains("Receipt No.: R-0101"))
        preview.findViewById<Button>(R.id.btn_mode_sticker).performClick()
        assertTrue(preview.text(R.id.preview_lines).startsWith("J REPAIR - JOB"))

        preview.findViewById<Button>(R.id.btn_change_printer).performClick()
        val pick = nextStarted()!!
        assertEquals(PrinterPickerActivity::class.java.name, pick.component!!.className)
        val chosen = PrinterManager.Printer(PrinterManager.Kind.WIFI, "WiFi printer", printer.address)
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("printer", chosen.storageValue()))
        assertEquals("Printer: WiFi printer (WiFi network)", preview.text(R.id.preview_printer))
        assertEquals(chosen, AppSettings(app).lastPrinterAny())

        preview.findViewById<Button>(R.id.btn_do_print).performClick()
        waitFor("the print") { preview.text(R.id.print_status) == "ထုတ်ပြီးပါပြီနော်။" }
        assertTrue(printer.lines().containsAll(listOf("J REPAIR - JOB", "Receipt No.: R-0101", "Customer: Daw Hla", "JR-2026-0101")))

        printer.stop()
        preview.findViewById<Button>(R.id.btn_do_print).performClick()
        waitFor("the failure") { preview.text(R.id.print_status) == "ထုတ် မရပါဘူး။ ပြန်စမ်းပေးပါနော်။" }

        val none = launch(PrintPreviewActivity::class.java).get()
        assertTrue(none.isFinishing)
        assertEquals("ထုတ်စရာ မှတ်တမ်း မရှိပါဘူး။", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickerReturnsTypedWifiAndListsSavedPrinters() {
        val saved = PrinterManager.Printer(PrinterManager.Kind.WIFI, "Counter", "10.0.0.9:9100")
        AppSettings(app).setLastPrinter(saved)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val bt = PrinterManager.adapter(app)!!
        shadowOf(bt).setEnabled(true)
        val bonded = bt.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bonded).setName("PT-210")
        shadowOf(bt).setBondedDevices(setOf(bonded))
        val picker = launch(PrinterPickerActivity::class.java).get()
        val list = picker.findViewById<ListView>(R.id.printer_list)
        val names = List(list.adapter.count) { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.printer_name).text.toString() }
        assertEquals(listOf("Counter  (last used)", "PT-210"), names)

        picker.findViewById<Button>(R.id.btn_wifi_use).performClick()
        assertEquals("ပရင်တာ IP ထည့်ပေးပါနော်။", ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
        picker.findViewById<EditText>(R.id.wifi_ip).setText(" ${printer.address} ")
        picker.findViewById<Button>(R.id.btn_wifi_use).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("WIFI|${printer.address}|WiFi printer", shadowOf(picker).resultIntent.getStringExtra("printer"))
    }
}
