/*
 * Takes WizardActivity from welcome to home twice. The first run types in a shop key and picks a
 * WiFi printer; the second signs in with Google and skips the printer. It also checks that work
 * queued by the account step finishes after the activity is destroyed.
 */
package com.brasalor.jquick

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WizardTest : HostTest() {
    private fun WizardActivity.click(id: Int) = findViewById<Button>(id).performClick()
    private fun WizardActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun setupWalksFromWelcomeToHome() {
        val wizard = launch(WizardActivity::class.java).get()
        wizard.click(R.id.btn_welcome_start)
        assertTrue(wizard.shown(R.id.step_account))
        wizard.click(R.id.btn_account_continue)
        // Continue is refused first without a shop name, then without a sign-in or shop key. Each
        // message is matched exactly.
        assertEquals("ဆိုင်နာမည် ထည့်ပေးပါနော်။", wizard.text(R.id.wizard_account_message))
        wizard.findViewById<EditText>(R.id.wizard_shop_name).setText("J Repair Hledan")
        wizard.click(R.id.btn_account_continue)
        assertEquals("အရင် ဝင်ပေးပါနော်။", wizard.text(R.id.wizard_account_message))
        wizard.findViewById<EditText>(R.id.wizard_shop_key).setText(SHOP_KEY)
        wizard.click(R.id.btn_account_continue)
        // A shop key moves the wizard on to step 3, stores the key, and fetches the keyring and
        // the relay's shop name.
        assertEquals("Setup — Step 3 of 4", wizard.text(R.id.wizard_step_label))
        assertEquals(SHOP_KEY, AppSettings(app).shopKey)
        waitFor("the shop key and profile") { ShopKeys(app).hasKeyring() && AppSettings(app).serverShopName == "J Repair Hledan" }
        // Back returns to the account step, and continuing again leads back to the printer step.
        wizard.onBackPressed()
        assertTrue(wizard.shown(R.id.step_account))
        wizard.click(R.id.btn_account_continue)

        wizard.click(R.id.btn_wizard_choose_printer)
        val pick = nextStarted()!!
        assertEquals(PrinterPickerActivity::class.java.name, pick.component!!.className)
        val chosen = PrinterManager.Printer(PrinterManager.Kind.WIFI, "WiFi printer", printer.address)
        // The picker answers with a printer's storage value, which becomes the last printer.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("printer", chosen.storageValue()))
        assertEquals(chosen, AppSettings(app).lastPrinterAny())
        wizard.click(R.id.btn_wizard_test_print)
        // The status prefix is matched, and the printer must receive the test-print line.
        waitFor("the test print") { wizard.text(R.id.wizard_printer_status).startsWith("စမ်းထုတ်ပြီးပါပြီ။") }
        waitFor("the printed line") { printer.lines().contains("J Quick - test print") }

        wizard.click(R.id.btn_printer_continue)
        wizard.click(R.id.btn_wizard_finish)
        assertTrue(AppSettings(app).onboardingDone)
        // Finishing marks onboarding done, opens MainActivity and closes the wizard.
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun signedInAccountStepSendsTheShopNameAndSkipsThePrinter() {
        val wizard = launch(WizardActivity::class.java).get()
        wizard.click(R.id.btn_welcome_start)
        wizard.click(R.id.btn_wizard_google)
        // The Google button signs in and shows the account, and the keyring is fetched without any
        // typed shop key.
        waitFor("the sign-in") { wizard.text(R.id.wizard_account_status).contains(OWNER) }
        waitFor("the shop key") { ShopKeys(app).hasKeyring() }
        wizard.findViewById<EditText>(R.id.wizard_shop_name).setText("Hledan Branch")
        wizard.click(R.id.btn_account_continue)
        waitFor("the shop name at the relay") { relay.data.optString("shop_name") == "Hledan Branch" }
        // Continue sends the shop name to the relay, which then sees exactly two GET /api/shop
        // requests, one for the key and one for the profile.
        waitFor("the key and profile fetch") { relay.requests.count { it == "GET /api/shop" } == 2 }
        wizard.click(R.id.btn_wizard_no_printer)
        wizard.click(R.id.btn_printer_continue)
        assertTrue(wizard.shown(R.id.step_done))

        // Rotated while the relay is slow to answer: the queued jobs still run.
        val rotated = launch(WizardActivity::class.java)
        rotated.get().findViewById<EditText>(R.id.wizard_shop_name).setText("Hledan Corner")
        // Clicking, clearing the keys and tearing down the activity all run while holding relay's
        // monitor. Any relay work that locks the same object must wait until the activity is gone.
        synchronized(relay) {
            ShopKeys(app).clear()
            rotated.get().click(R.id.btn_account_continue)
            rotated.pause().stop().destroy()
        }
        // The keys were cleared first, so a keyring here proves a fresh fetch after the activity
        // was destroyed.
        waitFor("the name and key at the relay") { relay.data.optString("shop_name") == "Hledan Corner" && ShopKeys(app).hasKeyring() }
    }
}
