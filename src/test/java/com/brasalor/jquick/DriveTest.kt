/*
 * Checks the Sheet link from screen to HTTP. DriveConnectActivity reads the status, connects,
 * opens the sheet through a view intent, and disconnects after a confirm dialog, while
 * SettingsActivity shows the same linked state. A second test covers a Google account the device
 * lacks and the signed-out screen. The last test calls DriveApi directly and flips flags in
 * relay.data to reach each Connect and StatusResult branch. Expected screen texts are kept as
 * escaped constants at the top.
 */
package com.brasalor.jquick

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class DriveTest : HostTest() {
    /**
     * These texts are compared whole against the screen, so any change to the app's wording must
     * be made here too.
     */
    private val notConnected = "\u1019\u1001\u103b\u102d\u1010\u103a\u101b\u101e\u1031\u1038\u1015\u102b\u1018\u1030\u1038\u104b"
    private val connected = "\u1001\u103b\u102d\u1010\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e"
    private val signInFirst = "\u1021\u101b\u1004\u103a Google \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"
    private val authFailed = "Google \u1001\u103b\u102d\u1010\u103a\u1010\u102c \u1019\u101b\u1015\u102b\u1018\u1030\u1038\u104b \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"

    @Test
    fun connectOpenAndDisconnectTheSheet() {
        signIn()
        val drive = launch(DriveConnectActivity::class.java).get()
        waitFor("not connected") { drive.text(R.id.drive_status) == notConnected }
        drive.findViewById<Button>(R.id.btn_drive_connect).performClick()
        // Once connected, the status line is the connected text and the account email, joined by a
        // middle dot.
        waitFor("connected") { drive.text(R.id.drive_status) == "$connected · $OWNER" }

        drive.findViewById<Button>(R.id.btn_drive_open).performClick()
        // The open button's intent is taken from the start queue, so it must be the first start
        // the screen makes after connecting.
        val open = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.startsWith("https://docs.google.com/spreadsheets/d/"))

        val settings = launch(SettingsActivity::class.java).get()
        waitFor("Settings' Drive line") { settings.text(R.id.drive_status).startsWith("ချိတ်ပြီးပါပြီ · $OWNER") }

        drive.findViewById<Button>(R.id.btn_drive_disconnect).performClick()
        // Disconnect asks for confirmation first, and pressing the positive button of the latest
        // dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("disconnected") { drive.text(R.id.drive_status) == notConnected }
    }

    @Test
    fun anAccountNotOnTheDeviceFailsAndSignedOutShowsNoActions() {
        // As the test name says, this account is not on the device, so the connect attempt ends
        // with authFailed in drive_message.
        signIn("tech@jrepair.example")
        val drive = launch(DriveConnectActivity::class.java).get()
        waitFor("not connected") { drive.text(R.id.drive_status) == notConnected }
        drive.findViewById<Button>(R.id.btn_drive_connect).performClick()
        waitFor("the failure") { drive.text(R.id.drive_message) == authFailed }

        AuthStore(app).signOut()
        val out = launch(DriveConnectActivity::class.java).get()
        // Signed out, the status reads signInFirst and all four action buttons are GONE, so no
        // Drive call can start from this screen.
        assertEquals(signInFirst, out.text(R.id.drive_status))
        for (id in listOf(R.id.btn_drive_connect, R.id.btn_drive_open, R.id.btn_drive_verify, R.id.btn_drive_disconnect)) {
            assertEquals(View.GONE, out.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun driveApiMapsTheRelaysAnswers() {
        signIn()
        val base = relay.base
        val token = AuthStore(app).sessionToken
        // An unknown bearer must come back as 401, because status maps only 401 to SignedOut.
        assertEquals(DriveApi.StatusResult.SignedOut, DriveApi.status(base, "expired"))
        assertEquals(DriveApi.StatusResult.Failed, DriveApi.status("http://127.0.0.1:1", token))
        assertEquals(DriveApi.Connect.SignedOut, DriveApi.connect(base, "expired", "4/code"))
        // An empty server auth code draws an error body with a status outside 200, 401, 403 and
        // 503, so connect returns Rejected with the relay's code.
        assertEquals(DriveApi.Connect.Rejected("missing_code"), DriveApi.connect(base, token, ""))
        // Each put on relay.data's drive object changes the relay's next answers. The order of
        // these steps therefore decides which branch each call reaches.
        relay.data.getJSONObject("drive").put("refresh_token", false)
        assertEquals(DriveApi.Connect.Rejected("no_refresh_token"), DriveApi.connect(base, token, "4/code"))
        // With ready false the answer must be 503, which connect maps to NotReady before any error
        // body is read.
        relay.data.getJSONObject("drive").put("ready", false)
        assertEquals(DriveApi.Connect.NotReady, DriveApi.connect(base, token, "4/code"))
        // A revoked link still parses as StatusResult.Ok, with the word revoked in its state
        // field. A later successful connect turns connected true.
        relay.data.getJSONObject("drive").put("ready", true).put("refresh_token", true).put("revoked", true)
        assertEquals("revoked", (DriveApi.status(base, token) as DriveApi.StatusResult.Ok).status.state)
        assertEquals(DriveApi.Connect.Ok, DriveApi.connect(base, token, "4/code"))
        assertTrue((DriveApi.status(base, token) as DriveApi.StatusResult.Ok).status.connected)
        relay.enrol("tech@jrepair.example", "JBSWY3DPEHPK3PXP")
        signIn("tech@jrepair.example")
        // The session of an account with 2FA enrolled gets 403 from connect, which maps to
        // Needs2FA.
        assertEquals(DriveApi.Connect.Needs2FA, DriveApi.connect(base, AuthStore(app).sessionToken, "4/code"))
    }
}
