/*
 * Runs a two-factor screen in one of two modes taken from an intent extra. Enroll mode gets a TOTP
 * secret from the server, asking first for a current code when the account already has one. It
 * shows that secret as text and as a QR image, confirms a typed code, and then lists recovery
 * codes. Verify mode sends the typed code and finishes with RESULT_OK on success. Every server
 * call runs on one background thread and posts its result back through runOnUiThread, while
 * pendingSecret decides whether onGo fetches a secret or confirms a code.
 */
package com.brasalor.jquick

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TwoFaActivity : Activity() {
    companion object {
        const val EXTRA_MODE = "twofa_mode"
        const val MODE_ENROLL = "enroll"
        const val MODE_VERIFY = "verify"
    }

    private lateinit var mode: String
    private lateinit var intro: TextView
    private lateinit var enrollSection: LinearLayout
    private lateinit var enrollQr: ImageView
    private lateinit var enrollSecret: TextView
    private lateinit var currentCodeField: EditText
    private lateinit var codeField: EditText
    private lateinit var message: TextView
    private lateinit var goButton: Button
    private lateinit var recoverySection: LinearLayout
    private lateinit var recoveryCodes: TextView
    /**
     * A single thread runs each request one at a time, in the order submitted. The shutdownNow in
     * onDestroy drops any work still queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Secret returned by server during enrollment (stored locally after confirm). */
    private var pendingSecret: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twofa)
        UiInsets.applyToContent(this)

        // A missing extra falls back to verify mode, so only an explicit enroll value starts
        // enrollment.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_VERIFY
        intro = findViewById(R.id.twofa_intro)
        enrollSection = findViewById(R.id.enroll_section)
        enrollQr = findViewById(R.id.enroll_qr)
        enrollSecret = findViewById(R.id.enroll_secret)
        currentCodeField = findViewById(R.id.enroll_current_code)
        codeField = findViewById(R.id.code_field)
        message = findViewById(R.id.twofa_message)
        goButton = findViewById(R.id.btn_twofa_go)
        recoverySection = findViewById(R.id.recovery_section)
        recoveryCodes = findViewById(R.id.recovery_codes)

        // Cancel finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        findViewById<Button>(R.id.btn_twofa_cancel).setOnClickListener { finish() }
        // In enroll mode this is the only place RESULT_OK is set. A successful confirm leaves the
        // screen open until the user acknowledges the recovery codes.
        findViewById<Button>(R.id.btn_recovery_saved).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
        goButton.setOnClickListener { onGo() }

        // The sign-in check comes after the listeners are wired but before any mode setup. An
        // unsigned user gets a toast, and the early return stops any server call from starting.
        val store = AuthStore(this)
        if (!store.isSignedIn) {
            Toast.makeText(this, "\u1021\u101b\u1004\u103a Google \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        if (mode == MODE_ENROLL) {
            intro.text =
                "Authenticator app \u1014\u1032\u1037 QR \u1000\u102d\u102f \u1016\u1010\u103a\u1015\u103c\u102e\u1038 \u1000\u102f\u1012\u103a 6 \u101c\u102f\u1036\u1038 \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            goButton.text = "Confirm setup"
            beginEnroll(store.twofaEnrolled)
        } else {
            intro.text = "Authenticator app \u1000 \u1000\u102f\u1012\u103a 6 \u101c\u102f\u1036\u1038 \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            goButton.text = "Verify"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdownNow()
    }

    /**
     * When the local flag already says enrolled, nothing is fetched yet. The current-code field is
     * revealed and the next press of goButton reaches fetchEnrolment through onGo. Otherwise the
     * secret is fetched at once with no code, and the server may still answer NeedsCurrentCode.
     */
    private fun beginEnroll(alreadyEnrolled: Boolean) {
        if (alreadyEnrolled) {
            currentCodeField.visibility = View.VISIBLE
            intro.text = "\u1021\u101b\u1004\u103a \u1000\u102f\u1012\u103a\u101c\u1031\u1038 \u1011\u100a\u1037\u103a\u1015\u103c\u102e\u1038 setup \u1000\u102f\u1012\u103a \u1021\u101e\u1005\u103a \u1010\u1031\u102c\u1004\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            goButton.text = "Fetch setup code"
            enrollSection.visibility = View.VISIBLE
            return
        }
        fetchEnrolment(null)
    }

    /**
     * Disabling goButton before the request blocks a second submission while one is in flight.
     * serverBase is read on the UI thread, and the session token is read inside the background
     * task.
     */
    private fun fetchEnrolment(currentCode: String?) {
        val store = AuthStore(this)
        val base = AppSettings(this).serverBase
        message.text = ""
        goButton.isEnabled = false
        executor.execute {
            val result = AuthApi.twoFaEnroll(base, store.sessionToken, currentCode)
            runOnUiThread {
                // The activity may have finished while the request ran. Returning early avoids
                // touching views of a destroyed activity.
                if (isFinishing || isDestroyed) return@runOnUiThread
                goButton.isEnabled = true
                when (result) {
                    is AuthApi.Enroll.Ok -> {
                        // Once pendingSecret is non-blank, the next press in onGo sends the typed
                        // code for confirmation instead of fetching again.
                        pendingSecret = result.enrolment.secret
                        showEnrolment(result.enrolment)
                        goButton.text = "Confirm setup"
                    }
                    is AuthApi.Enroll.NeedsCurrentCode -> {
                        // pendingSecret stays blank on this branch, so the next press re-fetches
                        // with whatever is typed in the now-visible current-code field.
                        currentCodeField.visibility = View.VISIBLE
                        enrollSection.visibility = View.VISIBLE
                        message.text = "\u1021\u101b\u1004\u103a \u1000\u102f\u1012\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                        goButton.text = "Fetch setup code"
                    }
                    is AuthApi.Enroll.Failed ->
                        message.text = "\u1006\u102c\u1017\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                }
            }
        }
    }

    private fun showEnrolment(enrolment: AuthApi.Enrolment) {
        enrollSection.visibility = View.VISIBLE
        enrollSecret.text = enrolment.secret
        // When the server returns a blank otpauthUri, a URI is built from the secret with a fixed
        // label and issuer.
        val uri = enrolment.otpauthUri.ifBlank {
            "otpauth://totp/JQuick?secret=${enrolment.secret}&issuer=JQuick"
        }
        // The QR image is 660 by 660 pixels. If encoding fails, the ImageView is left unchanged,
        // and the secret text above can still be typed by hand.
        val bmp = qrBitmap(uri, 660)
        if (bmp != null) enrollQr.setImageBitmap(bmp)
    }

    private fun onGo() {
        val store = AuthStore(this)
        val base = AppSettings(this).serverBase

        // Fetch enrolment when we don't yet have a secret (enroll-only flow). The current code is
        // asked for only where its field is shown; else the fetch is retried without one.
        if (mode == MODE_ENROLL && pendingSecret.isBlank()) {
            val current = currentCodeField.text.toString().trim()
            // An empty current code is rejected only when its field is visible. With the field
            // hidden, the empty string becomes null through ifEmpty.
            if (current.isEmpty() && currentCodeField.visibility == View.VISIBLE) {
                message.text = "\u1021\u101b\u1004\u103a \u1000\u102f\u1012\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                return
            }
            fetchEnrolment(current.ifEmpty { null })
            return
        }

        // The code is only trimmed and checked for emptiness; length and digits are left to the
        // server to judge.
        val code = codeField.text.toString().trim()
        if (code.isEmpty()) {
            message.text = "\u1000\u102f\u1012\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            return
        }
        message.text = ""
        goButton.isEnabled = false

        executor.execute {
            // mode is read on the background thread, which works because it is assigned once in
            // onCreate before any click can happen.
            if (mode == MODE_ENROLL) {
                when (val r = AuthApi.twoFaConfirm(base, store.sessionToken, code)) {
                    is AuthApi.Confirm.Ok -> runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        // Local flags change only after the server accepts the code. The secret is
                        // stored locally only if one was actually received. goButton stays
                        // disabled here because showRecoveryCodes hides it.
                        store.twofaEnrolled = true
                        store.twofaVerified = true
                        if (pendingSecret.isNotBlank()) store.localTotpSecret = pendingSecret
                        showRecoveryCodes(r.recoveryCodes)
                    }
                    is AuthApi.Confirm.WrongCode -> runOnUiThread {
                        goButton.isEnabled = true
                        message.text = "\u1000\u102f\u1012\u103a \u1019\u1019\u103e\u1014\u103a\u1015\u102b\u1018\u1030\u1038\u104b \u1014\u1031\u102c\u1000\u103a\u1000\u102f\u1012\u103a \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    }
                    is AuthApi.Confirm.RateLimited -> runOnUiThread {
                        goButton.isEnabled = true
                        // The wait in seconds is rounded up to whole minutes. For example, 61
                        // gives (61+59)/60 = 2, 60 gives 1, and 0 gives 0.
                        val mins = (r.retryAfterSeconds + 59) / 60
                        message.text = "\u1021\u1000\u103c\u102d\u1019\u103a \u1019\u103b\u102c\u1038\u1014\u1031\u1015\u102b\u1010\u101a\u103a\u104b $mins \u1019\u102d\u1014\u1005\u103a\u1001\u1014\u1037\u103a \u1005\u1031\u102c\u1004\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    }
                    is AuthApi.Confirm.Failed -> runOnUiThread {
                        goButton.isEnabled = true
                        message.text = "\u1006\u102c\u1017\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    }
                }
            } else {
                when (val r = AuthApi.twoFaVerify(base, store.sessionToken, code)) {
                    is AuthApi.Verify.Ok -> runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        // Passing verification also marks the account as enrolled locally, in case
                        // that flag was not yet set on this device.
                        store.twofaEnrolled = true
                        store.twofaVerified = true
                        setResult(RESULT_OK)
                        finish()
                    }
                    is AuthApi.Verify.WrongCode -> runOnUiThread {
                        goButton.isEnabled = true
                        message.text = "\u1000\u102f\u1012\u103a \u1019\u1019\u103e\u1014\u103a\u1015\u102b\u1018\u1030\u1038\u104b \u1014\u1031\u102c\u1000\u103a\u1000\u102f\u1012\u103a \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    }
                    is AuthApi.Verify.RateLimited -> runOnUiThread {
                        goButton.isEnabled = true
                        val mins = (r.retryAfterSeconds + 59) / 60
                        message.text = "\u1021\u1000\u103c\u102d\u1019\u103a \u1019\u103b\u102c\u1038\u1014\u1031\u1015\u102b\u1010\u101a\u103a\u104b $mins \u1019\u102d\u1014\u1005\u103a\u1001\u1014\u1037\u103a \u1005\u1031\u102c\u1004\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    }
                    is AuthApi.Verify.Failed -> runOnUiThread {
                        goButton.isEnabled = true
                        message.text = "\u1006\u102c\u1017\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    }
                }
            }
        }
    }

    /**
     * All input controls are hidden so nothing more can be submitted, and the codes are shown one
     * per line. The screen closes only through the saved or cancel button.
     */
    private fun showRecoveryCodes(codes: List<String>) {
        enrollSection.visibility = View.GONE
        codeField.visibility = View.GONE
        goButton.visibility = View.GONE
        intro.text = ""
        recoveryCodes.text = codes.joinToString("\n")
        recoverySection.visibility = View.VISIBLE
    }

    /**
     * The text is encoded into a square BitMatrix of the requested size, and each cell is copied
     * into an RGB_565 bitmap as a black or white pixel. At size 660 that makes 435,600 setPixel
     * calls on the calling thread. Any exception from encoding or bitmap creation returns null.
     */
    private fun qrBitmap(text: String, size: Int): Bitmap? {
        return try {
            val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }
}
