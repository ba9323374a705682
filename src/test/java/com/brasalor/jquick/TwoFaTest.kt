/*
 * Drives TwoFaActivity in enroll and verify modes against the relay, computing live codes with
 * RelayStandIn.totp. It covers a failed first fetch, wrong and right codes, and recovery codes. It
 * also covers re-enrolment guarded by the current code, the verify rate limit, and closing when
 * signed out.
 */
package com.brasalor.jquick

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.brasalor.jquick.stubs.RelayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TwoFaTest : HostTest() {
    /**
     * The exact message shown after a rejected code, kept as escapes.
     */
    private val wrongCode = "\u1000\u102f\u1012\u103a \u1019\u1019\u103e\u1014\u103a\u1015\u102b\u1018\u1030\u1038\u104b \u1014\u1031\u102c\u1000\u103a\u1000\u102f\u1012\u103a \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1014\u1031\u102c\u103a\u104b"

    private fun open(mode: String) =
        launch(TwoFaActivity::class.java, Intent(app, TwoFaActivity::class.java).putExtra("twofa_mode", mode)).get()

    private fun TwoFaActivity.go(field: Int, code: String) {
        findViewById<EditText>(field).setText(code)
        findViewById<Button>(R.id.btn_twofa_go).performClick()
    }

    /**
     * 000000 and 111111 cannot both be the current code, so the one returned is always wrong.
     */
    private fun notThe(code: String) = if (code == "000000") "111111" else "000000"

    @Test
    fun enrolConfirmsWithTheAuthenticatorsCode() {
        signIn()
        // The first fetch fails; the button fetches again, with no current code asked.
        AppSettings(app).serverBase = "http://127.0.0.1:1"
        val enrol = open("enroll")
        // An unreachable base makes the secret fetch fail with a message, and the go button then
        // retries.
        waitFor("the failure") { enrol.text(R.id.twofa_message).isNotEmpty() }
        AppSettings(app).serverBase = relay.base
        enrol.findViewById<Button>(R.id.btn_twofa_go).performClick()
        waitFor("the secret") { enrol.text(R.id.enroll_secret).isNotBlank() }
        assertNotNull(enrol.findViewById<ImageView>(R.id.enroll_qr).drawable)
        val secret = enrol.text(R.id.enroll_secret)
        enrol.go(R.id.code_field, notThe(RelayStandIn.totp(secret)))
        waitFor("the wrong-code message") { enrol.text(R.id.twofa_message) == wrongCode }
        enrol.go(R.id.code_field, RelayStandIn.totp(secret))
        waitFor("the recovery codes") { enrol.findViewById<View>(R.id.recovery_section).visibility == View.VISIBLE }
        // A right code yields eight recovery codes, one per line, and stores the secret locally.
        assertEquals(8, enrol.text(R.id.recovery_codes).lines().size)
        assertEquals(secret, AuthStore(app).localTotpSecret)
        assertTrue(AuthStore(app).twofaEnrolled)
        enrol.findViewById<Button>(R.id.btn_recovery_saved).performClick()
        // Confirming that the codes were saved returns RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(enrol).resultCode)

        // Already enrolled: the current code comes first.
        val again = open("enroll")
        // Once enrolled, a new enrolment first asks for the current code and then issues a
        // different secret.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.enroll_current_code).visibility)
        again.go(R.id.enroll_current_code, RelayStandIn.totp(secret))
        waitFor("a new secret") { again.text(R.id.enroll_secret).let { it.isNotBlank() && it != secret } }
    }

    @Test
    fun verifyReturnsOkRateLimitsAndClosesSignedOut() {
        relay.enrol(OWNER, "JBSWY3DPEHPK3PXP")
        signIn()
        val verify = open("verify")
        verify.go(R.id.code_field, RelayStandIn.totp("JBSWY3DPEHPK3PXP"))
        waitFor("RESULT_OK") { verify.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        assertTrue(AuthStore(app).twofaVerified)

        val limited = open("verify")
        val wrong = notThe(RelayStandIn.totp("JBSWY3DPEHPK3PXP"))
        repeat(5) {
            limited.go(R.id.code_field, wrong)
            waitFor("the wrong-code message") { limited.text(R.id.twofa_message) == wrongCode }
            // The message is cleared each round so that the next wait sees a fresh one.
            limited.findViewById<android.widget.TextView>(R.id.twofa_message).text = ""
        }
        limited.go(R.id.code_field, wrong)
        // The sixth wrong code hits the limit, and the message then mentions 5.
        waitFor("the rate limit") { limited.text(R.id.twofa_message).contains(" 5 ") }

        AuthStore(app).signOut()
        // Without a session the verify screen closes at once.
        assertTrue(open("verify").isFinishing)
    }
}
