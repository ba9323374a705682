/*
 * Covers printing end to end. The preview renders receipt and sticker text, takes a printer back
 * from PrinterPickerActivity, sends to the WiFi printer and reports both success and failure. The
 * picker test lists a saved WiFi printer beside a bonded Bluetooth one and checks the typed-IP
 * path. The last test runs a BLE send on a background thread while the test plays the GATT side,
 * then sends over SPP with Bluetooth on and off.
 */
package com.brasalor.jquick

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PrintTest : HostTest() {
    /**
     * Caches the key and decodes the default label, so every print test works on the same job
     * record.
     */
    private fun record(): JqCodec.JobRecord {
        ShopKeys(app).putKey(SHOP, 2, KEY_B64)
        return (ShopKeys(app).decode(label()) as JqCodec.Result.Ok).record
    }

    private fun preview(mode: String = "RECEIPT_ONLY"): PrintPreviewActivity {
        val r = record()
        // The preview receives the record as JSON, the raw label text and a print mode through
        // extras.
        return launch(PrintPreviewActivity::class.java, Intent(app, PrintPreviewActivity::class.java)
            .putExtra("record_json", PrintPreviewActivity.recordJson(r)).putExtra("raw", r.raw)
            .putExtra("print_mode", mode)).get()
    }

    @Test
    fun previewPrintsOnTheChosenWifiPrinter() {
        AppSettings(app).paperMm = 80
        val preview = preview()
        // Print starts disabled, before any printer has been chosen in this test.
        assertFalse(preview.findViewById<Button>(R.id.btn_do_print).isEnabled)
        // With 80 mm paper, the preview's rule line is expected to be 48 dashes wide.
        assertTrue(preview.text(R.id.preview_lines).contains("-".repeat(48)))
        assertTrue(preview.text(R.id.preview_lines).contains("Receipt No.: R-0101"))
        preview.findViewById<Button>(R.id.btn_mode_sticker).performClick()
        assertTrue(preview.text(R.id.preview_lines).startsWith("J REPAIR - JOB"))

        preview.findViewById<Button>(R.id.btn_change_printer).performClick()
        val pick = nextStarted()!!
        assertEquals(PrinterPickerActivity::class.java.name, pick.component!!.className)
        val chosen = PrinterManager.Printer(PrinterManager.Kind.WIFI, "WiFi printer", printer.address)
        // Hands the picker's result back as if it had finished. The printer travels in
        // storageValue form, and the preview both shows it and saves it as the last printer.
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("printer", chosen.storageValue()))
        assertEquals("Printer: WiFi printer (WiFi network)", preview.text(R.id.preview_printer))
        assertEquals(chosen, AppSettings(app).lastPrinterAny())

        preview.findViewById<Button>(R.id.btn_do_print).performClick()
        waitFor("the print") { preview.text(R.id.print_status) == "ထုတ်ပြီးပါပြီနော်။" }
        // containsAll allows extra lines and any order, so this checks only that key fields
        // reached the printer.
        waitFor("the printed lines") { printer.lines().containsAll(listOf("J REPAIR - JOB", "Receipt No.: R-0101", "Customer: Daw Hla", "JR-2026-0101")) }

        // With the printer stopped, the same print must fail and show the failure text.
        printer.stop()
        preview.findViewById<Button>(R.id.btn_do_print).performClick()
        waitFor("the failure") { preview.text(R.id.print_status) == "ထုတ် မရပါဘူး။ ပြန်စမ်းပေးပါနော်။" }

        // Launched with no extras, the preview finishes at once and toasts that there is nothing
        // to print.
        val none = launch(PrintPreviewActivity::class.java).get()
        assertTrue(none.isFinishing)
        assertEquals("ထုတ်စရာ မှတ်တမ်း မရှိပါဘူး။", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickerReturnsTypedWifiAndListsSavedPrinters() {
        val saved = PrinterManager.Printer(PrinterManager.Kind.WIFI, "Counter", "10.0.0.9:9100")
        AppSettings(app).setLastPrinter(saved)
        // Both Bluetooth permissions are granted so the picker can list bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val bt = PrinterManager.adapter(app)!!
        shadowOf(bt).setEnabled(true)
        val bonded = bt.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bonded).setName("PT-210")
        shadowOf(bt).setBondedDevices(setOf(bonded))
        val picker = launch(PrinterPickerActivity::class.java).get()
        val list = picker.findViewById<ListView>(R.id.printer_list)
        val names = List(list.adapter.count) { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.printer_name).text.toString() }
        // The saved printer comes first, marked last used, then the bonded device by its name.
        assertEquals(listOf("Counter  (last used)", "PT-210"), names)

        picker.findViewById<Button>(R.id.btn_wifi_use).performClick()
        // An empty IP field keeps the picker open and shows a toast instead of returning a result.
        assertEquals("ပရင်တာ IP ထည့်ပေးပါနော်။", ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
        // The address is typed with surrounding spaces, and the result below shows them trimmed.
        picker.findViewById<EditText>(R.id.wifi_ip).setText(" ${printer.address} ")
        picker.findViewById<Button>(R.id.btn_wifi_use).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result string joins kind, address and name with bars, and a typed WiFi printer gets
        // a default name.
        assertEquals("WIFI|${printer.address}|WiFi printer", shadowOf(picker).resultIntent.getStringExtra("printer"))
    }

    @Test
    fun bluetoothSendsRunOnTheShadows() {
        val bt = PrinterManager.adapter(app)!!
        shadowOf(bt).setEnabled(true)
        val device = bt.getRemoteDevice("00:11:22:33:44:66")
        val bytes = EscPos.forMode(PrintTemplates.PrintMode.RECEIPT_ONLY, record(), PrintTemplates.Template.FULL, 58, "Hledan", "Thanks")
        var result: PrinterManager.SendResult? = null
        // send blocks until the GATT side answers, so it runs on its own thread while the test
        // plays that side here.
        val send = Thread { result = PrinterManager.send(app, PrinterManager.Printer(PrinterManager.Kind.BLE, "BLE", device.address), bytes) }
        send.start()
        // Waits until send has opened a GATT connection before any service is offered.
        waitFor("the GATT connection") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(shadowOf(device).bluetoothGatts[0])
        // Offers a primary service with one write-without-response characteristic, then signals
        // the connection so the sender can discover it and write.
        val service = BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        gatt.addDiscoverableService(service)
        gatt.notifyConnection(device.address)
        // The join is capped at 20 s, so a stuck send fails the assertion instead of hanging the
        // run.
        send.join(20_000)
        assertEquals(PrinterManager.SendResult.Ok, result)
        // The last write must be the final chunk of at most 20 bytes. For 45 bytes, (45 - 1) / 20
        // * 20 = 40, so bytes 40 to 44. For 40 bytes it starts at 20, a full chunk.
        assertArrayEquals(bytes.copyOfRange((bytes.size - 1) / 20 * 20, bytes.size), gatt.latestWrittenBytes)

        val spp = PrinterManager.Printer(PrinterManager.Kind.SPP, "PT-210", "00:11:22:33:44:55")
        // An SPP send to the bonded device address succeeds while the adapter is enabled.
        assertEquals(PrinterManager.SendResult.Ok, PrinterManager.send(app, spp, EscPos.testPrint("")))
        shadowOf(bt).setEnabled(false)
        // With the adapter turned off, the same send returns Failed carrying a fixed reason text.
        assertEquals(PrinterManager.SendResult.Failed("Bluetooth is off."), PrinterManager.send(app, spp, EscPos.testPrint("")))
    }
}
