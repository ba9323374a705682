/*
 * Lets the user pick a printer and hands it back to the caller as a string extra with RESULT_OK.
 * onCreate wires the list and buttons, then makes sure Bluetooth permissions are held before
 * loadPrinters builds the list. That list holds the saved printer for each kind plus bonded
 * devices, and a Bluetooth LE scan then appends nearby printers on the UI thread. The scan
 * callback is kept in bleCallback so that stopBleScan, run by a 9-second timer or by onDestroy,
 * stops it only once. Tapping a row or entering an IP calls choose, which sets the result and
 * finishes.
 */
package com.brasalor.jquick

import android.Manifest
import android.app.Activity
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * Device picker that returns the chosen printer as its result:
 *  - Bluetooth: merge of saved per-kind devices, OS-bonded printers and a short LE scan.
 *  - WiFi: type an IP and use it directly.
 */
class PrinterPickerActivity : Activity() {

    companion object {
        /**
         * The value put under this key is Printer.storageValue() of the chosen printer.
         */
        const val EXTRA_PRINTER = "printer"  // storage value, RESULT_OK + intent extra
        /**
         * Request code that lets onRequestPermissionsResult tell this permission request apart
         * from others.
         */
        private const val REQ_BT = 61
    }

    private lateinit var status: TextView
    private lateinit var listView: ListView
    private lateinit var adapter: PickerAdapter
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the callback of the running scan so stopScan gets the same object; it is cleared once
     * stopped.
     */
    private var bleCallback: ScanCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_picker)
        UiInsets.applyToContent(this)

        status = findViewById(R.id.picker_status)
        listView = findViewById(R.id.printer_list)
        adapter = PickerAdapter()
        listView.adapter = adapter

        // itemAt returns null for an out-of-range position, so such a click is ignored.
        listView.setOnItemClickListener { _, _, position, _ ->
            adapter.itemAt(position)?.let { choose(it) }
        }
        findViewById<Button>(R.id.btn_picker_cancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_wifi_use).setOnClickListener {
            // The text is only trimmed and checked for emptiness; it is not checked to be a valid
            // address.
            val ip = findViewById<EditText>(R.id.wifi_ip).text.toString().trim()
            if (ip.isEmpty()) {
                Toast.makeText(this, "ပရင်တာ IP ထည့်ပေးပါနော်။", Toast.LENGTH_SHORT).show()
            } else {
                choose(PrinterManager.Printer(PrinterManager.Kind.WIFI, "WiFi printer", ip))
            }
        }

        // The list loads here when permissions are already held, otherwise after the permission
        // dialog returns.
        ensurePermissionsThenLoad()
    }

    override fun onDestroy() {
        stopBleScan()
        super.onDestroy()
    }

    /**
     * From Android 12 (S) on, Bluetooth needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN; earlier
     * versions need fine location to scan.
     */
    private fun hasBtPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }

    private fun ensurePermissionsThenLoad() {
        if (hasBtPermissions()) loadPrinters() else {
            val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            requestPermissions(perms, REQ_BT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This runs whatever the grant outcome; without permissions only saved printers are listed
        // and the no-permission status is shown.
        if (requestCode == REQ_BT) loadPrinters()
    }

    private fun loadPrinters() {
        val settings = AppSettings(this)
        val items = mutableListOf<PrinterManager.Printer>()

        // Saved selections per kind.
        PrinterManager.Kind.values().forEach { k ->
            settings.lastPrinter(k)?.let { items.add(it) }
        }
        // Live Bluetooth additions: bonded devices + nearby LE scan.
        val btReady = hasBtPermissions()
        if (btReady) {
            val bt = PrinterManager.adapter(this)
            if (bt == null || !bt.isEnabled) {
                status.text = "Bluetooth ပိတ်ထားပါတယ်။ ဖွင့်ပေးပါနော်။"
            } else {
                val bonded = PrinterManager.bondedPrinters(this)
                // Duplicates are matched by address alone against the saved entries, so a bonded
                // device whose address equals a saved printer of any kind is skipped.
                items.addAll(bonded.filter { b -> items.none { it.address == b.address } })
                status.text = "ပရင်တာတွေ ရှာနေပါတယ်…"
                startBleScan()
            }
        } else {
            status.text = "Bluetooth ခွင့် မရပါဘူး။ WiFi ပရင်တာ သုံးလို့ ရပါတယ်နော်။"
        }
        // setItems replaces the whole list, so any earlier scan results are dropped here.
        adapter.setItems(items)
        // Checked before any scan result arrives, so this replaces the "searching" status while
        // the scan still runs. The Bluetooth-off status stays.
        if (items.isEmpty() && hasBtPermissions() && PrinterManager.adapter(this)?.isEnabled == true) {
            status.text = "တွဲထားတဲ့ ပရင်တာ မတွေ့ပါဘူး။ WiFi လိပ်စာ ထည့်ပေးပါနော်။"
        }
    }

    /** LE scan so BLE-only printers appear in the list; stops itself after 9 seconds. */
    @Suppress("MissingPermission")
    private fun startBleScan() {
        val bt = PrinterManager.adapter(this) ?: return
        // The scanner can be null, for example when Bluetooth is off, and any exception is also
        // treated as no scanner.
        val scanner = try { bt.bluetoothLeScanner } catch (_: Exception) { null } ?: return
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val dev = result?.device ?: return
                // Uses the device name, falling back to the advertised name in the scan record;
                // devices with neither are not listed.
                val name = try { dev.name }
                           catch (_: SecurityException) { null } ?: result.scanRecord?.deviceName
                           ?: return
                val p = PrinterManager.Printer(PrinterManager.Kind.BLE, name, dev.address)
                // Scan callbacks are not guaranteed to arrive on the main thread, and the adapter
                // must only change there.
                runOnUiThread { adapter.addIfNew(p) }
            }
        }
        bleCallback = cb
        try { scanner.startScan(cb) } catch (_: Exception) { return }
        // The handler runs on the main looper. If onDestroy has already stopped the scan, this
        // delayed call finds bleCallback null and returns.
        handler.postDelayed({ stopBleScan() }, 9000)
    }

    @Suppress("MissingPermission")
    private fun stopBleScan() {
        val cb = bleCallback ?: return
        // Cleared before stopping, so a second call from the timer or from onDestroy returns
        // early.
        bleCallback = null
        try {
            PrinterManager.adapter(this)?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) {}
        // Skip the status update while the activity is closing, or while the list is empty and
        // the WiFi hint stands.
        if (!isFinishing && adapter.count > 0) status.text = "သုံးမယ့် ပရင်တာကို နှိပ်ပေးပါနော်။"
    }

    private fun choose(p: PrinterManager.Printer) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PRINTER, p.storageValue()))
        finish()
    }

    private inner class PickerAdapter : BaseAdapter() {
        private val items = mutableListOf<PrinterManager.Printer>()
        fun setItems(list: List<PrinterManager.Printer>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        fun addIfNew(p: PrinterManager.Printer) {
            // Matches on address and kind. A scanned BLE device with the same address as a saved
            // or bonded entry of another kind therefore gets its own row.
            if (items.none { it.address == p.address && it.kind == p.kind }) {
                items.add(p); notifyDataSetChanged()
            }
        }
        fun itemAt(i: Int) = items.getOrNull(i)
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * The ID is the position, so it is not stable when rows are added.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses the recycled row when the list supplies one and inflates a new row only when
            // it does not.
            val row = convertView
                ?: LayoutInflater.from(this@PrinterPickerActivity).inflate(R.layout.printer_row, parent, false)
            val p = items[position]
            // Reads settings on every bind to mark the row that matches the saved printer for its
            // kind.
            val isLast = AppSettings(this@PrinterPickerActivity).lastPrinter(p.kind)?.address == p.address
            row.findViewById<TextView>(R.id.printer_name).text = p.name + if (isLast) "  (last used)" else ""
            row.findViewById<TextView>(R.id.printer_detail).text = "${p.kind.label} · ${p.address}"
            return row
        }
    }
}
