/*
 * Shows the unlock screen and releases it through unlock(), which calls AppLock.unlock and
 * finishes. A code is first checked offline against the stored TOTP secret. If that fails, and
 * only when signed in, the code is sent to the server on a single background thread and the
 * outcome is posted back to the UI thread. Biometric unlock is offered only on Android Q and later
 * when BiometricManager reports success. Back sends the task behind other apps rather than closing
 * the gate.
 */
package com.brasalor.jquick

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The code/biometric gate. Launched by [JQuickApp] over any screen when
 * the app needs to be locked. Back from here backgrounds the app
 * instead — a lock you could back out of isn't a lock.
 */
class LockActivity : Activity() {

    /**
     * A single worker thread runs server calls one at a time. onDestroy shuts it down with
     * shutdownNow, which stops further tasks and tries to interrupt one that is running.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var codeField: EditText

    private lateinit var message: TextView

    private lateinit var bioButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        UiInsets.applyToContent(this)

        codeField = findViewById(R.id.lock_code)
        message = findViewById(R.id.lock_message)
        bioButton = findViewById(R.id.btn_unlock_bio)

        findViewById<Button>(R.id.btn_unlock_code).setOnClickListener { unlockWithCode() }

        // Without usable biometrics the button keeps its layout visibility and gets no listener.
        if (biometricsAvailable()) {
            bioButton.visibility = View.VISIBLE
            bioButton.setOnClickListener { unlockWithBiometrics() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdownNow()
    }

    @Deprecated("Deprecated in Java")
    public override fun onBackPressed() {
        // Back from the lock screen sends the task to the background —
        // never past the gate.
        moveTaskToBack(true)
    }

    private fun biometricsAvailable(): Boolean {
        // Below Q, where BiometricManager first exists, this returns false before touching it, and
        // any exception from the lookup also yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val bm = getSystemService(BiometricManager::class.java)
            bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        } catch (e: Exception) {
            false
        }
    }

    private fun unlockWithBiometrics() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val prompt = BiometricPrompt.Builder(this)
            .setTitle("Unlock J Quick")
            .setSubtitle("Use your fingerprint or face")
            .setNegativeButton("Use code", mainExecutor) { _, _ -> }
            .build()
        prompt.authenticate(
            CancellationSignal(),
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    unlock()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // A null error string falls back to a fixed message.
                    runOnUiThread { message.text = errString?.toString() ?: "Biometric unlock failed." }
                }
            },
        )
    }

    private fun unlockWithCode() {
        val code = codeField.text.toString().trim()
        if (code.isEmpty()) {
            message.text = "ကုဒ် ထည့်ပေးပါနော်။"
            return
        }
        val auth = AuthStore(this)
        val serverBase = AppSettings(this).serverBase

        // Local 6-digit check first — works on a dead connection.
        val secret = auth.localTotpSecret
        // The offline path needs a stored secret and exactly six digits. For example, "12345" or
        // "12a456" skip straight to the server path.
        if (secret.isNotBlank() && code.length == 6 && code.all { it.isDigit() }) {
            val raw = Totp.base32Decode(secret)
            // The time is passed to Totp.verify in whole seconds since the epoch.
            if (raw != null && Totp.verify(raw, code, System.currentTimeMillis() / 1000)) {
                // When signed in, also report the code to the server (off-UI, result ignored).
                if (auth.isSignedIn) {
                    // The server result is dropped, and twofaVerified is set from the local match
                    // alone.
                    executor.execute { AuthApi.twoFaVerify(serverBase, auth.sessionToken, code) }
                    auth.twofaVerified = true
                }
                unlock()
                return
            }
        }

        // When signed out, a failed local check ends here, because there is no session token to
        // send.
        if (!auth.isSignedIn) {
            message.text = "ကုဒ် မမှန်ပါဘူး။"
            return
        }
        // The pending message shows while the request runs off the UI thread. Each outcome is
        // posted back with runOnUiThread, because views may only be touched on that thread.
        message.text = "စစ်နေပါတယ်…"
        executor.execute {
            val verify = AuthApi.twoFaVerify(serverBase, auth.sessionToken, code)
            when (verify) {
                is AuthApi.Verify.Ok -> runOnUiThread { auth.twofaVerified = true; unlock() }
                is AuthApi.Verify.WrongCode -> runOnUiThread { message.text = "ကုဒ် မမှန်ပါဘူး။" }
                is AuthApi.Verify.RateLimited -> runOnUiThread {
                    // Seconds are rounded up to whole minutes: 61 gives (61 + 59) / 60 = 2, 60
                    // gives 1, and 0 gives 0.
                    val minutes = (verify.retryAfterSeconds + 59) / 60
                    message.text = "အကြိမ် များနေပါတယ်။ $minutes မိနစ်ခန့် စောင့်ပေးပါနော်။"
                }
                is AuthApi.Verify.Failed -> runOnUiThread { message.text = "ဆာဗာ မရပါဘူး။ အင်တာနက် ချိတ်ပြီး ပြန်စမ်းပေးပါနော်။" }
            }
        }
    }

    private fun unlock() {
        // AppLock.unlock is the only release point in this screen; finish then uncovers the screen
        // beneath.
        AppLock.unlock()
        finish()
    }
}
