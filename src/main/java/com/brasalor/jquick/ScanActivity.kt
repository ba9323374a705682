/*
 * Runs a camera scanner that decodes one barcode at a time and routes the result. A CODE-128 label
 * that LabelScan accepts as a job id opens RecordActivity by that id alone, while any other code
 * is decoded through ShopKeys and, if it decodes Ok, is added to HistoryStore and opened from its
 * raw text. onResume and the permission callback both start the camera through beginScanning, and
 * onPause stops it and drops any pending delayed work. The handled flag is shared by every path:
 * once one scan is accepted, later results and delayed restarts are ignored. A rejected code shows
 * its reason, and scanning restarts after a short pause.
 */
package com.brasalor.jquick

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Scanner — QR + CODE-128 via ZXing. */
class ScanActivity : Activity() {

    private lateinit var barcodeView: DecoratedBarcodeView
    private lateinit var statusView: TextView
    private lateinit var torchButton: Button
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * beginScanning re-applies the torch from this flag each time the camera is resumed, so the
     * torch state carries across pause and resume.
     */
    private var torchOn = false

    /**
     * Set only when a scan is accepted, just before the record screen opens, so a single activity
     * opens at most one record.
     */
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        UiInsets.applyToContent(this)
        // opaque black so no activity behind bleeds through the viewfinder
        findViewById<View>(android.R.id.content).setBackgroundColor(getColor(R.color.black))

        barcodeView = findViewById(R.id.barcode_view)
        statusView = findViewById(R.id.scan_status)
        torchButton = findViewById(R.id.btn_torch)

        // Blank the library's default status caption so nothing is drawn over the camera view.
        barcodeView.setStatusText("")

        findViewById<Button>(R.id.btn_scan_cancel).setOnClickListener { finish() }
        torchButton.setOnClickListener {
            torchOn = !torchOn
            if (torchOn) {
                barcodeView.setTorchOn(); torchButton.text = "Torch: On"
            } else {
                barcodeView.setTorchOff(); torchButton.text = getString(R.string.torch)
            }
        }

        // If permission is already granted, nothing happens here and onResume starts scanning.
        // Otherwise the answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults is treated as a denial, so the toast shows and the activity
            // finishes.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                beginScanning()
            } else {
                Toast.makeText(
                    this,
                    "\u1000\u1004\u103a\u1019\u101b\u102c \u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u1001\u103b\u1000\u103a \u101c\u102d\u102f\u1015\u102b\u1010\u101a\u103a\u1014\u1031\u102c\u103a\u104b",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            beginScanning()
        }
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
        // Cancels a restart posted by reject so it cannot fire while paused; onResume starts
        // scanning again itself.
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun beginScanning() {
        if (handled) return
        barcodeView.resume()
        if (torchOn) barcodeView.setTorchOn()
        // decodeSingle delivers one result and then stops, so each rejected code needs
        // beginScanning again to keep scanning.
        barcodeView.decodeSingle(callback)
    }

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            if (result == null) return
            // onScan is moved onto the UI thread because it updates views and starts activities.
            runOnUiThread { onScan(result) }
        }

        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) = Unit
    }

    private fun onScan(result: BarcodeResult) {
        // A second result that arrives after a scan was accepted is dropped here.
        if (handled) return
        barcodeView.pause() // stop decoding while we classify

        // A null text becomes an empty string and is then classified like any other value.
        val raw = result.text ?: ""

        // ── CODE-128 job id scan ───────────────────────────
        // A printed label: jump straight to the record by the job id alone.
        if (result.barcodeFormat == BarcodeFormat.CODE_128) {
            // Only the job id is passed to RecordActivity, not the raw label text.
            val jobId = LabelScan.jobId(raw)
            if (jobId != null) {
                handled = true
                buzz()
                val i = Intent(this, RecordActivity::class.java).putExtra(RecordActivity.EXTRA_JOB_ONLY, jobId)
                startActivity(i)
                finish()
            } else {
                // A CODE-128 that isn't a job id is not ours to open.
                reject(getString(R.string.not_jq))
            }
            return
        }

        // ── QR → full decode ───────────────────────
        val keys = ShopKeys(this)
        // Every format other than CODE-128, QR included, is decoded here, and each Result subtype
        // maps to its own message.
        when (val r = keys.decode(raw)) {
            is JqCodec.Result.Ok -> {
                handled = true
                buzz()
                // Scanning a valid job files it in History.
                HistoryStore(this).add(raw)
                val i = Intent(this, RecordActivity::class.java).putExtra(RecordActivity.EXTRA_RAW, raw)
                startActivity(i)
                finish()
            }
            is JqCodec.Result.NotJQ -> reject(getString(R.string.not_jq))
            is JqCodec.Result.OtherShop ->
                reject(if (keys.hasKeyring()) getString(R.string.other_shop) else getString(R.string.no_key))
            is JqCodec.Result.KeyVersionMissing -> reject(getString(R.string.key_ver_missing))
            is JqCodec.Result.Damaged -> reject(getString(R.string.damaged))
            is JqCodec.Result.OldFormat -> reject(getString(R.string.old_format))
            is JqCodec.Result.UnsupportedPrefix -> reject(getString(R.string.unsupported_version))
            is JqCodec.Result.WrongPayloadVersion -> reject(getString(R.string.wrong_version))
        }
    }

    /** Show a reason, then resume scanning so the user can try another code. */
    private fun reject(message: String) {
        statusView.text = message
        // The restart checks handled and isFinishing because a scan may be accepted or the
        // activity closed during the 2000 ms pause.
        mainHandler.postDelayed({
            if (!handled && !isFinishing) {
                statusView.text = getString(R.string.scan_hint)
                beginScanning()
            }
        }, REJECT_PAUSE_MS)
    }

    private fun buzz() {
        try {
            val vib = getSystemService(Vibrator::class.java)
            // Sends a 40 ms pulse at the default strength. A null Vibrator is skipped by the safe
            // call, and any exception is swallowed.
            vib?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) { /* vibration is optional */ }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult so that only the camera request's answer is
         * handled.
         */
        private const val REQ_CAMERA = 42
        private const val REJECT_PAUSE_MS = 2000L
    }
}
