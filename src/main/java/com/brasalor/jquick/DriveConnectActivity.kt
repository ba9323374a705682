/*
 * Shows whether the signed-in user's sheet link is connected on the backend, and lets them
 * connect, open, verify or disconnect it. Every backend call goes through DriveApi on one
 * background thread. Its result is posted back to the main thread, which drops it if the activity
 * is finishing or destroyed. Connecting asks Google's authorization client for a server auth code,
 * shows a consent screen when Google requires one, then sends the code to the backend. The
 * connecting flag is shared by all flows, and refreshButtons turns it into the enabled state of
 * the connect and disconnect buttons.
 */
package com.brasalor.jquick

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.common.api.ApiException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Google Sheet connector: asks Google for Drive authorization and hands the
 * resulting server auth code to the backend.
 */
class DriveConnectActivity : Activity() {
    /**
     * One thread runs the status, connect and disconnect calls one at a time, in the order they
     * were submitted, so they never overlap and never block the UI thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set only by showStatus from the backend's spreadsheetUrl. It stays empty until a status call
     * succeeds, and the open button ignores taps while it is blank.
     */
    private var sheetUrl: String = ""

    /**
     * True from the start of a connect or disconnect until its outcome, whether success, failure
     * or cancel, is handled on the main thread. Every exit path must set it back to false and call
     * refreshButtons, or both buttons stay disabled.
     */
    private var connecting = false

    /**
     * Assigned in onCreate before any listener is set or refreshStatus runs, so later code can
     * read them without a check.
     */
    private lateinit var statusView: TextView
    private lateinit var messageView: TextView
    private lateinit var connectButton: Button
    private lateinit var openButton: Button
    private lateinit var verifyButton: Button
    private lateinit var disconnectButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive_connect)
        UiInsets.applyToContent(this)

        statusView = findViewById(R.id.drive_status)
        messageView = findViewById(R.id.drive_message)
        connectButton = findViewById(R.id.btn_drive_connect)
        openButton = findViewById(R.id.btn_drive_open)
        verifyButton = findViewById(R.id.btn_drive_verify)
        disconnectButton = findViewById(R.id.btn_drive_disconnect)

        connectButton.setOnClickListener { startConnect() }
        openButton.setOnClickListener {
            if (sheetUrl.isNotBlank()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sheetUrl)))
            }
        }
        // Opens TwoFaActivity in verify mode. Its return is handled in onActivityResult under
        // REQ_2FA.
        verifyButton.setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(this, TwoFaActivity::class.java)
                    .putExtra(TwoFaActivity.EXTRA_MODE, TwoFaActivity.MODE_VERIFY),
                REQ_2FA,
            )
        }
        disconnectButton.setOnClickListener { confirmDisconnect() }

        // Fills in the status text and button visibility as soon as the screen opens.
        refreshStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the worker thread. A task that still finishes posts to the main thread, where the
        // isFinishing/isDestroyed check discards it.
        executor.shutdownNow()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Return from the consent screen launched in onAuthorization. A cancel or missing data
            // ends the connect attempt here.
            REQ_DRIVE_AUTH -> {
                if (resultCode != RESULT_OK || data == null) {
                    connecting = false
                    messageView.text = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u1015\u103c\u102e\u1038\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    refreshButtons()
                    return
                }
                try {
                    // Parses the consent result and passes it back through onAuthorization. If
                    // Google reports a resolution again, the consent screen is launched again.
                    onAuthorization(DriveAuth.client(this).getAuthorizationResultFromIntent(data))
                } catch (e: ApiException) {
                    connecting = false
                    messageView.text = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    refreshButtons()
                }
            }
            // Reloads status whatever resultCode is, so a cancelled check also refreshes the
            // screen.
            REQ_2FA -> refreshStatus()
        }
    }

    // ---- status -------------------------------------------------------------

    private fun refreshStatus() {
        val auth = AuthStore(this)
        // Without a local sign-in, all four buttons are hidden and no backend call is made.
        if (!auth.isSignedIn) {
            statusView.text = "\u1021\u101b\u1004\u103a Google \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            connectButton.visibility = View.GONE
            openButton.visibility = View.GONE
            verifyButton.visibility = View.GONE
            disconnectButton.visibility = View.GONE
            return
        }
        statusView.text = "\u1005\u1005\u103a\u1014\u1031\u1015\u102b\u1010\u101a\u103a\u2026"
        // Server base and token are read on the main thread, so the background task only uses
        // these captured values.
        val serverBase = AppSettings(this).serverBase
        val token = auth.sessionToken
        executor.execute {
            val result = DriveApi.status(serverBase, token)
            runOnUiThread {
                // Drops the result if the activity is closing, so views that are being torn down
                // are not touched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is DriveApi.StatusResult.Ok -> showStatus(result.status)
                    is DriveApi.StatusResult.SignedOut -> {
                        // A signed-out answer from the backend gets the same text and hidden
                        // buttons as the local not-signed-in case above.
                        statusView.text = "\u1021\u101b\u1004\u103a Google \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                        connectButton.visibility = View.GONE
                        openButton.visibility = View.GONE
                        verifyButton.visibility = View.GONE
                        disconnectButton.visibility = View.GONE
                    }
                    is DriveApi.StatusResult.Failed ->
                        statusView.text = "\u1006\u102c\u1017\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a \u1005\u1005\u103a\u1015\u103c\u102e\u1038 \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                }
                // Runs after every outcome. On Failed, only the text and the enabled state change,
                // and button visibility keeps its previous values.
                refreshButtons()
            }
        }
    }

    /**
     * Branch order matters: connected is checked before state. A status with connected true and
     * state "revoked" therefore shows as connected. The verify button is hidden in every branch;
     * only a Needs2FA connect result shows it.
     */
    private fun showStatus(status: DriveApi.Status) {
        sheetUrl = status.spreadsheetUrl
        verifyButton.visibility = View.GONE
        when {
            status.connected -> {
                // When an email is present, it is appended after " · ". Otherwise the text ends
                // after the connected message.
                val who = if (status.email.isNotBlank()) " \u00b7 ${status.email}" else ""
                statusView.text = "\u1001\u103b\u102d\u1010\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e" + who
                connectButton.visibility = View.GONE
                // Open is offered only when the backend returned a non-blank sheet URL.
                openButton.visibility = if (sheetUrl.isNotBlank()) View.VISIBLE else View.GONE
                disconnectButton.visibility = View.VISIBLE
            }
            status.state == "revoked" -> {
                statusView.text = "\u1001\u103b\u102d\u1010\u103a\u1011\u102c\u1038\u1010\u102c \u101b\u1015\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1010\u101a\u103a\u104b \u1015\u103c\u1014\u103a\u1001\u103b\u102d\u1010\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                connectButton.visibility = View.VISIBLE
                openButton.visibility = View.GONE
                disconnectButton.visibility = View.GONE
            }
            else -> {
                statusView.text = "\u1019\u1001\u103b\u102d\u1010\u103a\u101b\u101e\u1031\u1038\u1015\u102b\u1018\u1030\u1038\u104b"
                connectButton.visibility = View.VISIBLE
                openButton.visibility = View.GONE
                disconnectButton.visibility = View.GONE
            }
        }
    }

    /**
     * Changes only whether the buttons are enabled, never their visibility. The open and verify
     * buttons are not affected.
     */
    private fun refreshButtons() {
        connectButton.isEnabled = !connecting
        disconnectButton.isEnabled = !connecting
    }

    // ---- connect ------------------------------------------------------------

    private fun startConnect() {
        // A connect attempt needs a local sign-in; otherwise only a message is shown and
        // connecting stays false.
        val auth = AuthStore(this)
        if (!auth.isSignedIn) {
            messageView.text = "\u1021\u101b\u1004\u103a Google \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            return
        }
        // Set before the Google call so both buttons are disabled while the authorization task is
        // pending.
        connecting = true
        messageView.text = "Google \u1016\u103d\u1004\u1037\u103a\u1014\u1031\u1015\u102b\u1010\u101a\u103a\u2026"
        refreshButtons()

        // The request is built for the email stored for the signed-in session.
        val request = DriveAuth.request(auth.email)
        // authorize returns a task. Success goes to onAuthorization; failure ends the attempt and
        // re-enables the buttons.
        DriveAuth.client(this).authorize(request)
            .addOnSuccessListener { onAuthorization(it) }
            .addOnFailureListener {
                connecting = false
                messageView.text = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                refreshButtons()
            }
    }

    /**
     * Reached from authorize's success listener and from the consent-screen result. It either
     * opens the consent screen or extracts a server auth code.
     */
    private fun onAuthorization(result: AuthorizationResult) {
        if (result.hasResolution()) {
            // Google needs the user's consent first.
            val intent = result.pendingIntent
            // A resolution without a pending intent cannot be shown, so it counts as a failed
            // attempt.
            if (intent == null) {
                connecting = false
                messageView.text = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                refreshButtons()
                return
            }
            // connecting stays true while the consent screen is open. onActivityResult clears it
            // under REQ_DRIVE_AUTH.
            try {
                @Suppress("DEPRECATION")
                startIntentSenderForResult(intent.intentSender, REQ_DRIVE_AUTH, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                connecting = false
                messageView.text = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                refreshButtons()
            }
            // Skips reading serverAuthCode, which is only used once no consent step is pending.
            return
        }
        val code = result.serverAuthCode
        // A null or blank code is treated as a failed authorization rather than being sent.
        if (code.isNullOrBlank()) {
            connecting = false
            messageView.text = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
            refreshButtons()
            return
        }
        // connecting stays true until the backend answers in sendCodeToServer.
        sendCodeToServer(code)
    }

    /**
     * Sends the one-time code from Google to the backend together with the session token, then
     * reports the backend's answer.
     */
    private fun sendCodeToServer(code: String) {
        val auth = AuthStore(this)
        val serverBase = AppSettings(this).serverBase
        val token = auth.sessionToken
        messageView.text = "\u1006\u102c\u1017\u102c\u1014\u1032\u1037 \u1001\u103b\u102d\u1010\u103a\u1014\u1031\u1015\u102b\u1010\u101a\u103a\u2026"
        executor.execute {
            val result = DriveApi.connect(serverBase, token, code)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Cleared before the branches, so every outcome re-enables the buttons through
                // refreshButtons at the end.
                connecting = false
                // Each result sets the message line. A Rejected result whose code is
                // "no_refresh_token" gets its own message; any other code shares one generic
                // message. NotReady, SignedOut, Rejected and Failed leave button visibility as it
                // was.
                when (result) {
                    is DriveApi.Connect.Ok -> {
                        messageView.text = "\u1001\u103b\u102d\u1010\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b \u1018\u1031\u102c\u1004\u103a\u1001\u103b\u102c\u1010\u103d\u1031 Sheet \u1011\u1032 \u1021\u101c\u102d\u102f\u1021\u101c\u103b\u1031\u102c\u1000\u103a \u101e\u102d\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1019\u101a\u103a\u104b"
                        // Reloads status so the buttons and sheetUrl reflect the new connection.
                        refreshStatus()
                    }
                    is DriveApi.Connect.NotReady ->
                        messageView.text = "\u1021\u1001\u102f\u1010\u1031\u102c\u1037 \u1019\u101b\u101e\u1031\u1038\u1015\u102b\u1018\u1030\u1038\u104b \u1014\u1031\u102c\u1000\u103a\u1019\u103e \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    is DriveApi.Connect.Needs2FA -> {
                        messageView.text = "\u1021\u101b\u1004\u103a 2FA \u1005\u1005\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                        // The only place the verify button is made visible. The next showStatus
                        // hides it again.
                        verifyButton.visibility = View.VISIBLE
                    }
                    is DriveApi.Connect.SignedOut ->
                        messageView.text = "\u1021\u101b\u1004\u103a Google \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    is DriveApi.Connect.Rejected ->
                        messageView.text = if (result.code == "no_refresh_token")
                            "Google \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1011\u1032\u1019\u103e\u102c J Quick \u1001\u103b\u102d\u1010\u103a\u1011\u102c\u1038\u1010\u102c\u1000\u102d\u102f \u1021\u101b\u1004\u103a \u1016\u103c\u102f\u1010\u103a\u1015\u103c\u102e\u1038 \u1015\u103c\u1014\u103a\u1001\u103b\u102d\u1010\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                        else "\u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                    is DriveApi.Connect.Failed ->
                        messageView.text = "\u1006\u102c\u1017\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a \u1005\u1005\u103a\u1015\u103c\u102e\u1038 \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
                }
                refreshButtons()
            }
        }
    }

    // ---- disconnect ---------------------------------------------------------

    private fun confirmDisconnect() {
        // Asks for confirmation. Yes runs doDisconnect; Cancel has no listener and only closes the
        // dialog.
        AlertDialog.Builder(this)
            .setMessage("\u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1016\u103c\u102f\u1010\u103a\u1019\u101c\u102c\u1038\u104b Sheet \u1011\u1032 \u101e\u102d\u1019\u103a\u1038\u1010\u102c \u101b\u1015\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1019\u101a\u103a\u104b")
            .setPositiveButton("Yes") { _, _ -> doDisconnect() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Disables both buttons while the backend call runs.
     */
    private fun doDisconnect() {
        val auth = AuthStore(this)
        val serverBase = AppSettings(this).serverBase
        val token = auth.sessionToken
        connecting = true
        refreshButtons()
        executor.execute {
            // The call's return value is not inspected. The success message is set regardless, and
            // refreshStatus then shows the state the backend reports.
            DriveApi.disconnect(serverBase, token)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                connecting = false
                messageView.text = "\u1016\u103c\u102f\u1010\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b"
                refreshStatus()
            }
        }
    }

    companion object {
        /**
         * The two request codes tell the consent-screen result apart from the TwoFaActivity result
         * in onActivityResult, so they must differ.
         */
        private const val REQ_DRIVE_AUTH = 91
        private const val REQ_2FA = 92
    }
}
