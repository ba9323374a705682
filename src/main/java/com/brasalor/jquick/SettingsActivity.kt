/*
 * Shows and edits the app's settings screen: fields are filled from stored settings in onCreate,
 * written back by save(), and account, server-derived and Drive state are re-read on every resume.
 * Network work runs on one background thread, and each result is posted back with runOnUiThread,
 * which does nothing if the screen is finishing or destroyed. Google sign-in runs as a coroutine
 * on the main thread, then hands the ID token to exchangeToken. That method stores the server
 * session, refreshes the UI and may offer 2FA enrolment or verification. The executor and the
 * coroutine scope both end in onDestroy.
 */
package com.brasalor.jquick

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Settings: Google account + 2FA, server, shop key, receipts, connection test. */
class SettingsActivity : Activity() {
    /**
     * One worker thread runs all server calls (Drive status, token exchange, sign-out, shop
     * defaults, connection test) one at a time, in the order they are submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The scope has its own Job, so scope.cancel() in onDestroy cancels a sign-in coroutine that
     * has not finished.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    // Account + server.
    private lateinit var baseField: EditText
    private lateinit var keyField: EditText
    private lateinit var testResult: TextView

    // Google / 2FA.
    private lateinit var accountStatus: TextView
    private lateinit var signInButton: Button
    private lateinit var signOutButton: Button
    private lateinit var twofaStatus: TextView
    private lateinit var setup2faButton: Button
    private lateinit var verify2faButton: Button
    private lateinit var accountMessage: TextView

    // Drive status (derived from Google session; configured in the Drive screen).
    private lateinit var driveStatus: TextView

    // Receipt.
    private lateinit var printShopField: EditText
    private lateinit var printShopNote: TextView
    private lateinit var footerField: EditText
    private lateinit var paperSpinner: Spinner
    private lateinit var templateSpinner: Spinner

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        UiInsets.applyToContent(this)
        // This instance is only used to fill the fields here; save() and the refresh methods each
        // create their own AppSettings.
        val settings = AppSettings(this)

        accountStatus = findViewById(R.id.account_status)
        signInButton = findViewById(R.id.btn_google_signin)
        signOutButton = findViewById(R.id.btn_google_signout)
        twofaStatus = findViewById(R.id.twofa_status)
        setup2faButton = findViewById(R.id.btn_2fa_setup)
        verify2faButton = findViewById(R.id.btn_2fa_verify)
        accountMessage = findViewById(R.id.account_message)
        driveStatus = findViewById(R.id.drive_status)
        baseField = findViewById(R.id.set_base)
        keyField = findViewById(R.id.set_key)
        testResult = findViewById(R.id.test_result)
        printShopField = findViewById(R.id.set_print_shop)
        printShopNote = findViewById(R.id.print_shop_note)
        footerField = findViewById(R.id.set_print_footer)

        baseField.setText(settings.serverBase)
        keyField.setText(settings.shopKey)
        printShopField.setText(settings.printShopName)
        // The field shows effectivePrintFooter() rather than the raw stored footer.
        footerField.setText(settings.effectivePrintFooter())

        paperSpinner = findViewById(R.id.set_paper)
        paperSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("58 mm (small roll)", "80 mm (wide roll)"))
        // Any stored width of 80 or more selects the 80 mm entry, and anything else selects 58 mm;
        // a stored 76, for example, shows 58 mm and is saved back as 58.
        paperSpinner.setSelection(if (settings.paperMm >= 80) 1 else 0)

        templateSpinner = findViewById(R.id.set_template)
        templateSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Full slip", "Compact slip"))
        // Only the exact string "COMPACT" selects the compact entry; any other value shows Full
        // slip and is saved as "FULL".
        templateSpinner.setSelection(if (settings.receiptTemplate == "COMPACT") 1 else 0)

        signInButton.setOnClickListener { googleSignIn() }
        signOutButton.setOnClickListener { googleSignOut() }
        setup2faButton.setOnClickListener { startActivity(Intent(this, TwoFaActivity::class.java).putExtra(TwoFaActivity.EXTRA_MODE, TwoFaActivity.MODE_ENROLL)) }
        verify2faButton.setOnClickListener { startActivity(Intent(this, TwoFaActivity::class.java).putExtra(TwoFaActivity.EXTRA_MODE, TwoFaActivity.MODE_VERIFY)) }

        // Drive is configured in its own focused screen.
        findViewById<Button>(R.id.btn_drive_open_screen).setOnClickListener {
            startActivity(Intent(this, DriveConnectActivity::class.java))
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // save() runs before finish(), so the values are stored before the screen closes.
            save(); Toast.makeText(this, "သိမ်းပြီးပါပြီ။", Toast.LENGTH_SHORT).show(); finish()
        }
        findViewById<Button>(R.id.btn_test).setOnClickListener { testConnection() }
        findViewById<Button>(R.id.btn_rerun_setup).setOnClickListener {
            startActivity(Intent(this, WizardActivity::class.java))
        }
        findViewById<Button>(R.id.btn_clear_history).setOnClickListener {
            // History is cleared only from the positive button; Cancel just dismisses the dialog.
            AlertDialog.Builder(this)
                .setTitle("Clear scan history?")
                .setMessage("ဖုန်းထဲက စာရင်းပဲ ဖျက်ပါမယ်။")
                .setPositiveButton("Clear") { _, _ -> HistoryStore(this).clear(); Toast.makeText(this, "ဖျက်ပြီးပါပြီ။", Toast.LENGTH_SHORT).show() }
                .setNegativeButton("Cancel", null).show()
        }

        // onResume always follows onCreate, so at launch the account UI is drawn twice: once here
        // and once there.
        refreshAccountUi()
    }

    /**
     * Screens opened from here (2FA, Drive, the setup wizard) can change stored state, so
     * everything is re-read when this screen comes back.
     */
    override fun onResume() { super.onResume(); refreshAccountUi(); refreshServerDefaults(); refreshDriveUi() }

    /** Show whether Drive is connected (fetched live from the authenticated server). */
    private fun refreshDriveUi() {
        val auth = AuthStore(this)
        // When not signed in, a fixed message is shown and no network call is made.
        if (!auth.isSignedIn) { driveStatus.text = "Google နဲ့ ဝင်ပြီးမှ ချိတ်လို့ ရပါမယ်နော်။"; return }
        val base = AppSettings(this).serverBase
        // Base URL and token are read on the UI thread before the work is queued.
        val token = auth.sessionToken
        executor.execute {
            val result = DriveApi.status(base, token)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Only an Ok result with connected set shows the connected text, with the email
                // appended when it is not blank. Any other result type shows the generic error
                // text.
                driveStatus.text = when (result) {
                    is DriveApi.StatusResult.Ok -> if (result.status.connected)
                        "ချိတ်ပြီးပါပြီ" + (if (result.status.email.isBlank()) "" else " · ${result.status.email}")
                    else "မချိတ်ရသေးပါဘူး။"
                    else -> "စစ်လို့ မရပါဘူး။"
                }
            }
        }
    }

    /**
     * shutdownNow drops queued tasks that have not started and interrupts the running one.
     */
    override fun onDestroy() { super.onDestroy(); executor.shutdownNow(); scope.cancel() }

    private fun save() {
        val settings = AppSettings(this)
        // The old key is read before it is overwritten so the comparison below can detect a
        // change.
        val oldKey = settings.shopKey
        // Server base and shop key are stored exactly as typed, while the shop name and footer are
        // trimmed.
        settings.serverBase = baseField.text.toString()
        settings.shopKey = keyField.text.toString()
        // A different shop-key link is a different shop → drop its cached keys.
        if (settings.shopKey != oldKey) ShopKeys(this).clear()
        settings.printShopName = printShopField.text.toString().trim()
        val footer = footerField.text.toString().trim()
        // A blank footer is saved as the default footer, so the stored footer is never empty.
        settings.printFooter = footer.ifEmpty { AppSettings.DEFAULT_FOOTER }
        // Spinner index 1 maps to 80 and index 0 to 58, matching the list order set in onCreate.
        settings.paperMm = if (paperSpinner.selectedItemPosition == 1) 80 else 58
        settings.receiptTemplate = if (templateSpinner.selectedItemPosition == 1) "COMPACT" else "FULL"
    }

    // ---- Google + 2FA ----

    @SuppressLint("SetTextI18n")
    private fun refreshAccountUi() {
        val auth = AuthStore(this); val settings = AppSettings(this)
        val signedIn = auth.isSignedIn
        if (signedIn) {
            accountStatus.text = "ဝင်ပြီးပါပြီ · ${auth.email}" +
                (if (auth.displayName.isBlank()) "" else "\n${auth.displayName}")
            signInButton.visibility = View.GONE; signOutButton.visibility = View.VISIBLE
            // There are three 2FA states: not enrolled; enrolled and verified on this device;
            // enrolled but not yet verified.
            twofaStatus.text = when {
                !auth.twofaEnrolled -> "2FA မထားရသေးပါဘူး။"
                auth.twofaVerified -> "2FA ထားပြီးပါပြီ။ ဒီဖုန်းလည်း စစ်ပြီးပါပြီ။"
                else -> "2FA ထားပြီးပါပြီ။ ဒီဖုန်း စစ်ရန် ကျန်ပါသေးတယ်။"
            }
            // Setup shows only when not enrolled, and Verify only when enrolled but unverified, so
            // both are hidden once verified.
            setup2faButton.visibility = if (auth.twofaEnrolled) View.GONE else View.VISIBLE
            verify2faButton.visibility = if (auth.twofaEnrolled && !auth.twofaVerified) View.VISIBLE else View.GONE
        } else {
            accountStatus.text = "မဝင်ရသေးပါဘူး။"
            signInButton.visibility = View.VISIBLE; signOutButton.visibility = View.GONE
            twofaStatus.text = ""; setup2faButton.visibility = View.GONE; verify2faButton.visibility = View.GONE
        }

        val serverName = settings.serverShopName
        // Which note appears depends on the name used: the local shop name if set, otherwise the
        // name fetched from the server, otherwise the built-in one.
        printShopNote.text = when {
            !settings.printShopName.isBlank() -> "ဒီနာမည်နဲ့ ထုတ်ပါမယ်။"
            !serverName.isBlank() -> "မထည့်ရင် ဆာဗာက ဆိုင်နာမည် ($serverName) နဲ့ ထုတ်ပါမယ်။"
            else -> "မထည့်ရင် ကုဒ်ထဲက ဆိုင်နာမည်နဲ့ ထုတ်ပါမယ်။"
        }
    }

    private fun googleSignIn() {
        accountMessage.text = "Google ဖွင့်နေပါတယ်…"
        scope.launch {
            // signIn suspends on the main dispatcher, so both outcome branches can touch views
            // directly.
            when (val out = GoogleAuth.signIn(this@SettingsActivity)) {
                is GoogleAuth.Outcome.Ok -> exchangeToken(out.identity)
                is GoogleAuth.Outcome.Failed -> accountMessage.text = "Google နဲ့ ဝင်တာ မရပါဘူး။ ပြန်စမ်းပေးပါနော်။"
            }
        }
    }

    private fun exchangeToken(identity: GoogleAuth.Identity) {
        val base = AppSettings(this).serverBase
        executor.execute {
            // The exchange runs on the worker thread, and every branch hops back to the UI thread
            // before touching views.
            when (val ex = AuthApi.exchangeGoogleToken(base, identity.idToken)) {
                is AuthApi.Exchange.Ok -> runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val auth = AuthStore(this)
                    // If the server returns a blank email, the Google identity's email is used;
                    // the display name always comes from Google.
                    auth.saveSession(ex.session.token, ex.session.email.ifBlank { identity.email }, identity.name,
                        ex.session.twofaEnrolled, ex.session.twofaVerified)
                    accountMessage.text = "ဝင်ပြီးပါပြီ။"
                    refreshAccountUi(); refreshServerDefaults(); refreshDriveUi()
                    // This when has no else branch, so an account that is already enrolled and
                    // verified gets no prompt.
                    when {
                        ex.session.twofaEnrolled && !ex.session.twofaVerified -> promptTwoFa(TwoFaActivity.MODE_VERIFY, "အခု 2FA စစ်ပေးမလား။")
                        !ex.session.twofaEnrolled -> promptTwoFa(TwoFaActivity.MODE_ENROLL, "အကောင့် လုံခြုံဖို့ 2FA ထားပေးမလား။")
                    }
                }
                is AuthApi.Exchange.NotEnabled -> runOnUiThread { accountMessage.text = "Google ဝင်တာ မရသေးပါဘူး။ ကီးနဲ့ သုံးလို့ ရပါတယ်နော်။" }
                is AuthApi.Exchange.Rejected -> runOnUiThread { accountMessage.text = ex.message }
                is AuthApi.Exchange.Failed -> runOnUiThread {
                    accountMessage.text = "ဆာဗာ မရပါဘူး။ အင်တာနက် စစ်ပြီး ပြန်စမ်းပေးပါနော်။"
                }
            }
        }
    }

    private fun promptTwoFa(mode: String, question: String) {
        // Yes opens TwoFaActivity in the given mode; Later just dismisses.
        AlertDialog.Builder(this).setMessage(question)
            .setPositiveButton("Yes") { _, _ -> startActivity(Intent(this, TwoFaActivity::class.java).putExtra(TwoFaActivity.EXTRA_MODE, mode)) }
            .setNegativeButton("Later", null).show()
    }

    private fun googleSignOut() {
        val auth = AuthStore(this)
        val token = auth.sessionToken; val base = AppSettings(this).serverBase
        // The server sign-out is queued without waiting for its result, while local session and
        // cached shop keys are cleared right away.
        executor.execute { AuthApi.signOut(base, token) }
        auth.signOut(); ShopKeys(this).clear()
        accountMessage.text = "ထွက်ပြီးပါပြီ။"
        refreshAccountUi(); refreshDriveUi()
    }

    /**
     * Pull this shop's defaults from the server: the shop name, the E2E key
     * (cached by shop_id), the receipt footer and, when signed in, the 2FA status.
     */
    private fun refreshServerDefaults() {
        val auth = AuthStore(this)
        val settings = AppSettings(this)
        // A signed-in user is identified only by session token. Otherwise the shop key is used if
        // it is not blank, and with neither the method returns early.
        val token: String? = if (auth.isSignedIn) auth.sessionToken else null
        val shopKey: String? = if (auth.isSignedIn) null else settings.shopKey.ifBlank { null }
        if (token == null && shopKey == null) return
        val base = settings.serverBase
        executor.execute {
            val profile = AuthApi.shopProfile(base, token, shopKey)
            // isNullOrBlank on the safe call is false only when profile is non-null and its name
            // is non-blank, so the !! runs only in that case.
            if (!profile?.effectiveShopName.isNullOrBlank()) settings.serverShopName = profile!!.effectiveShopName

            val key = AuthApi.fetchShopKey(base, token, shopKey)
            // Keys are cached under shop id and key version.
            if (key != null) ShopKeys(this).putKey(key.shopId, key.keyVer, key.keyB64)

            val templates = AuthApi.fetchTemplates(base, token, shopKey)
            if (templates != null) {
                val footer = templates.optString("footer_text", "")
                if (footer.isNotBlank()) settings.serverFooter = footer
                val shopName = templates.optString("shop_name", "")
                // The template's shop name is used only while serverShopName is still blank, so a
                // profile name fetched above, or one stored earlier, takes precedence.
                if (shopName.isNotBlank() && settings.serverShopName.isBlank()) settings.serverShopName = shopName
            }

            // 2FA status is fetched only with a session token; a null result leaves the stored
            // flags unchanged.
            if (token != null) AuthApi.twoFaStatus(base, token)?.let { (enrolled, verified) ->
                auth.twofaEnrolled = enrolled; auth.twofaVerified = verified
            }
            // The account UI is redrawn after every pass, whether or not any value changed.
            runOnUiThread { if (!isFinishing && !isDestroyed) refreshAccountUi() }
        }
    }

    // ---- Connection test ----

    private fun testConnection() {
        // The test saves first, so the typed values are stored even if the server check fails.
        save()
        val base = AppSettings(this).serverBase; val key = keyField.text.toString().trim()
        testResult.text = "စစ်နေပါတယ်…"
        executor.execute {
            val ok = ServerApi.checkServer(base)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                testResult.text = when {
                    !ok -> "ဆာဗာ မရပါဘူး။ အင်တာနက် စစ်ပြီး ပြန်စမ်းပေးပါနော်။"
                    // The length warning appears only when the server answered. A 5-character key
                    // like "abc12" triggers it, while an empty key or one of 8 or more characters
                    // does not.
                    key.isNotEmpty() && key.length < 8 -> "ဆာဗာ ရပါတယ်။ ကီးက အနည်းဆုံး 8 လုံး လိုပါတယ်နော်။"
                    else -> "ဆာဗာ ရပါတယ်။"
                }
            }
        }
    }
}
