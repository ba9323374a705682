/*
 * Covers Google sign-in from SettingsActivity. A successful sign-in shows the account, offers 2FA
 * enrolment and brings down the relay's keyring and shop name. Signing out then wipes the session,
 * the local secret and the keyring, and tells the relay. The second test walks the refusals in
 * turn: no Google account on the device, an account the relay does not accept, and sign-in
 * switched off in relay.data.
 */
package com.brasalor.jquick

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class GoogleSignInTest : HostTest() {
    /**
     * Each call launches a fresh SettingsActivity and taps sign-in, so callers reassign settings
     * and their waits read the newest screen.
     */
    private fun signInFromSettings(): SettingsActivity {
        val settings = launch(SettingsActivity::class.java).get()
        settings.findViewById<Button>(R.id.btn_google_signin).performClick()
        return settings
    }

    @Test
    fun signInThenOutFromSettings() {
        val settings = signInFromSettings()
        waitFor("the session") { settings.text(R.id.account_status).contains(OWNER) }
        assertTrue(AuthStore(app).isSignedIn)
        waitFor("the Sheet line") { settings.text(R.id.drive_status) == "မချိတ်ရသေးပါဘူး။" }
        // Not enrolled yet: the prompt offers enrolment; the relay's defaults are fetched.
        waitFor("the 2FA prompt") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("အကောင့် လုံခြုံဖို့ 2FA ထားပေးမလား။", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The keyring and shop name arrive in the background after sign-in, so both are awaited
        // before the dialog is answered.
        waitFor("the relay's defaults") { ShopKeys(app).hasKeyring() && AppSettings(app).serverShopName == "J Repair Hledan" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting enrolment starts the 2FA screen in enroll mode, and the wait polls the start
        // queue until that intent appears.
        waitFor("the enrolment screen") { nextStarted()?.getStringExtra("twofa_mode") == "enroll" }

        // A local secret is set first so the test can see the sign-out below clear it to an empty
        // string.
        AuthStore(app).localTotpSecret = "JBFHX9CSUMMI2IFV"
        settings.findViewById<Button>(R.id.btn_google_signout).performClick()
        assertFalse(AuthStore(app).isSignedIn)
        assertEquals("", AuthStore(app).localTotpSecret)
        assertFalse(ShopKeys(app).hasKeyring())
        assertEquals("မဝင်ရသေးပါဘူး။", settings.text(R.id.account_status))
        assertEquals("Google နဲ့ ဝင်ပြီးမှ ချိတ်လို့ ရပါမယ်နော်။", settings.text(R.id.drive_status))
        waitFor("the relay's revoke") { relay.requests.contains("POST /api/auth/signout") }
    }

    @Test
    fun refusalsShowTheirMessages() {
        val accounts = AccountManager.get(app)
        // Removing the owner's Google account from AccountManager makes the first attempt fail
        // with the generic retry text.
        accounts.removeAccountExplicitly(Account(OWNER, "com.google"))
        var settings = signInFromSettings()
        waitFor("no account") { settings.text(R.id.account_message) == "Google နဲ့ ဝင်တာ မရပါဘူး။ ပြန်စမ်းပေးပါနော်။" }

        shadowOf(accounts).addAccount(Account("stranger@mail.example", "com.google"))
        settings = signInFromSettings()
        waitFor("the relay's refusal") { settings.text(R.id.account_message) == "stranger@mail.example is not an account of this shop." }
        assertFalse(AuthStore(app).isSignedIn)

        // Setting google_sign_in false in relay.data makes the next attempt end on the not-enabled
        // text instead of a relay refusal.
        relay.data.put("google_sign_in", false)
        settings = signInFromSettings()
        waitFor("not enabled") { settings.text(R.id.account_message) == "Google ဝင်တာ မရသေးပါဘူး။ ကီးနဲ့ သုံးလို့ ရပါတယ်နော်။" }
    }
}
