/*
 * Walks SettingsActivity through loading, testing the relay, clearing history, saving and its two
 * navigation buttons. Values are checked both on screen and by reading a fresh AppSettings. They
 * must therefore be stored by the time each step ends.
 */
package com.brasalor.jquick

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class SettingsTest : HostTest() {
    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id)
    private fun SettingsActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun settingsLoadTestSaveAndClear() {
        AppSettings(app).shopKey = SHOP_KEY
        val settings = launch(SettingsActivity::class.java).get()
        assertEquals(relay.base, settings.field(R.id.set_base).text.toString())
        assertEquals(AppSettings.DEFAULT_FOOTER, settings.field(R.id.set_print_footer).text.toString())
        // Opening with a shop key fetches the keyring, the relay's footer and its shop name in the
        // background.
        waitFor("the relay's defaults") {
            ShopKeys(app).hasKeyring() && AppSettings(app).serverFooter == "Thank you. Bring this slip to collect." &&
                settings.text(R.id.print_shop_note).contains("J Repair Hledan")
        }

        settings.field(R.id.set_key).setText("short1")
        settings.click(R.id.btn_test)
        // After testing with a six-character key no keyring is stored. The result text is matched
        // exactly, so any change to the string must be mirrored here.
        assertFalse(ShopKeys(app).hasKeyring())
        waitFor("the test") { settings.text(R.id.test_result) == "ဆာဗာ ရပါတယ်။ ကီးက အနည်းဆုံး 8 လုံး လိုပါတယ်နော်။" }
        settings.field(R.id.set_base).setText("http://127.0.0.1:1/")
        settings.click(R.id.btn_test)
        waitFor("the unreachable base") { settings.text(R.id.test_result) == "ဆာဗာ မရပါဘူး။ အင်တာနက် စစ်ပြီး ပြန်စမ်းပေးပါနော်။" }
        // Testing saves the base even when it is unreachable, trimmed of its trailing slash.
        assertEquals("http://127.0.0.1:1", AppSettings(app).serverBase)

        ShopKeys(app).putKey(SHOP, 2, KEY_B64)
        HistoryStore(app).add(label())
        settings.click(R.id.btn_clear_history)
        // Clearing waits for the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("an empty history") { HistoryStore(app).list().isEmpty() }

        settings.field(R.id.set_print_shop).setText(" Shop A ")
        settings.field(R.id.set_print_footer).setText("  ")
        settings.findViewById<Spinner>(R.id.set_paper).setSelection(1)
        settings.findViewById<Spinner>(R.id.set_template).setSelection(1)
        settings.click(R.id.btn_save)
        val saved = AppSettings(app)
        // The shop name is trimmed, a blank footer is saved as "Thank you.", and spinner index 1
        // means 80 mm and COMPACT. Saving closes the screen.
        assertEquals(listOf("Shop A", "Thank you.", "80", "COMPACT"),
            listOf(saved.printShopName, saved.printFooter, saved.paperMm.toString(), saved.receiptTemplate))
        assertTrue(settings.isFinishing)

        settings.click(R.id.btn_rerun_setup)
        assertEquals(WizardActivity::class.java.name, nextStarted()!!.component!!.className)
        settings.click(R.id.btn_drive_open_screen)
        assertEquals(DriveConnectActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
