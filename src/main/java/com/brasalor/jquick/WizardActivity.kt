/*
 * Runs a four-panel first-run setup inside one activity, where goToStep swaps which panel is
 * visible and the back key walks the steps backwards. Account work flows from Google sign-in to a
 * server token exchange, and from there to a shop key and profile fetch. All network and printer
 * calls are queued on one background executor, and their results come back through runOnUiThread.
 * The chosen printer and shop details are stored in AppSettings as the user goes. The finish
 * button sets the onboarding flag and then hands control to MainActivity.
 */
package com.brasalor.jquick

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * First-run setup in four steps: welcome, account (sign in with Google / 2FA,
 * shop name and shop key), printer, and done. Finishing sets the
 * onboarding-done flag and hands off to MainActivity.
 */
class WizardActivity : Activity() {
    companion object {
        /**
         * Request code for the printer picker; onActivityResult only acts on results carrying this
         * code.
         */
        private const val REQ_PICKER = 81
    }

    /**
     * The four step panels; goToStep keeps exactly one of them visible for n in 1..4.
     */
    private lateinit var stepLabel: TextView
    private lateinit var stepWelcome: LinearLayout
    private lateinit var stepAccount: LinearLayout
    private lateinit var stepPrinter: LinearLayout
    private lateinit var stepDone: LinearLayout

    private lateinit var accountStatus: TextView
    private lateinit var keyNote: TextView
    private lateinit var accountMessage: TextView
    private lateinit var shopNameField: EditText
    private lateinit var shopKeyField: EditText
    private lateinit var googleButton: Button
    private lateinit var twoFaButton: Button

    private lateinit var printerStatus: TextView
    private lateinit var testPrintButton: Button
    private lateinit var printerContinue: Button

    /**
     * One thread runs every network and print job in submission order. This keeps setShopName
     * (queued in finishAccountStep) ahead of the profile fetch queued right after it. Queued jobs
     * still run after the wizard closes.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread scope for the sign-in coroutine; onDestroy cancels it, so a sign-in that is
     * still pending never touches views afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Current step, from 1 to 4; onBackPressed reads it to decide whether to step back or leave.
     */
    private var step = 1
    /**
     * Starts as the last saved printer and is replaced by a picker result; while it is null the
     * test-print button stays hidden.
     */
    private var printer: PrinterManager.Printer? = null
    /**
     * Set by the no-printer button so that refreshPrinterStatus keeps Continue visible even with
     * no printer chosen.
     */
    private var printerSkipped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        UiInsets.applyToContent(this)

        stepLabel = findViewById(R.id.wizard_step_label)
        stepWelcome = findViewById(R.id.step_welcome)
        stepAccount = findViewById(R.id.step_account)
        stepPrinter = findViewById(R.id.step_printer)
        stepDone = findViewById(R.id.step_done)

        accountStatus = findViewById(R.id.wizard_account_status)
        keyNote = findViewById(R.id.wizard_key_note)
        accountMessage = findViewById(R.id.wizard_account_message)
        shopNameField = findViewById(R.id.wizard_shop_name)
        shopKeyField = findViewById(R.id.wizard_shop_key)
        googleButton = findViewById(R.id.btn_wizard_google)
        twoFaButton = findViewById(R.id.btn_wizard_2fa)

        printerStatus = findViewById(R.id.wizard_printer_status)
        testPrintButton = findViewById(R.id.btn_wizard_test_print)
        printerContinue = findViewById(R.id.btn_printer_continue)

        // Prefill from whatever Settings already has.
        val settings = AppSettings(this)
        // A locally set print name wins; the server-side name is used only when the local one is
        // blank.
        shopNameField.setText(settings.printShopName.ifBlank { settings.serverShopName })
        shopKeyField.setText(settings.shopKey)
        printer = settings.lastPrinterAny()

        findViewById<Button>(R.id.btn_welcome_start).setOnClickListener { goToStep(2) }

        googleButton.setOnClickListener { googleSignIn() }
        twoFaButton.setOnClickListener {
            // The 2FA screen opens in verify mode once enrollment is recorded, and in enroll mode
            // before that.
            val mode = if (AuthStore(this).twofaEnrolled) TwoFaActivity.MODE_VERIFY else TwoFaActivity.MODE_ENROLL
            startActivity(Intent(this, TwoFaActivity::class.java).putExtra(TwoFaActivity.EXTRA_MODE, mode))
        }
        findViewById<Button>(R.id.btn_account_continue).setOnClickListener { finishAccountStep() }

        findViewById<Button>(R.id.btn_wizard_choose_printer).setOnClickListener {
            startActivityForResult(Intent(this, PrinterPickerActivity::class.java), REQ_PICKER)
        }
        testPrintButton.setOnClickListener { testPrint() }
        findViewById<Button>(R.id.btn_wizard_no_printer).setOnClickListener {
            printerSkipped = true
            printerStatus.text = "ပရင်တာ မရှိသေးရင် နောက်မှ Settings မှာ ထည့်လို့ ရပါတယ်နော်။"
            printerContinue.visibility = View.VISIBLE
        }
        printerContinue.setOnClickListener { goToStep(4) }

        findViewById<Button>(R.id.btn_wizard_finish).setOnClickListener {
            // The flag is written before MainActivity starts, and finish() drops the wizard so
            // back cannot return to it.
            AppSettings(this).onboardingDone = true
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Both status views are filled before the first panel is shown, so later steps open with
        // current data.
        refreshAccountStatus()
        refreshPrinterStatus()
        goToStep(1)
    }

    override fun onResume() {
        super.onResume()
        refreshAccountStatus() // e.g. returning from TwoFaActivity
    }

    override fun onDestroy() {
        super.onDestroy()
        // Takes no new jobs, and lets the queued ones finish.
        executor.shutdown()
        scope.cancel()
    }

    override fun onBackPressed() {
        // From step 1, back falls through to the default behaviour and closes the wizard.
        if (step > 1) goToStep(step - 1) else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PICKER && resultCode == RESULT_OK) {
            // A missing extra or a null parse result returns early, which keeps the previous
            // printer and status.
            val chosen = data?.getStringExtra(PrinterPickerActivity.EXTRA_PRINTER)?.let { PrinterManager.Printer.parse(it) } ?: return
            printer = chosen
            AppSettings(this).setLastPrinter(chosen)
            refreshPrinterStatus()
        }
    }

    /**
     * The step is not range-checked. A value outside 1..4 hides every panel. For example,
     * goToStep(3) shows only the printer panel and sets the label to "Setup — Step 3 of 4".
     */
    private fun goToStep(n: Int) {
        step = n
        stepWelcome.visibility = if (n == 1) View.VISIBLE else View.GONE
        stepAccount.visibility = if (n == 2) View.VISIBLE else View.GONE
        stepPrinter.visibility = if (n == 3) View.VISIBLE else View.GONE
        stepDone.visibility = if (n == 4) View.VISIBLE else View.GONE
        stepLabel.text = "Setup — Step $n of 4"
    }

    // ── account ──────────────────────────────────────────────────────────────

    private fun refreshAccountStatus() {
        val auth = AuthStore(this)
        if (auth.isSignedIn) {
            accountStatus.text = "ဝင်ပြီးပါပြီ · ${auth.email}"
            keyNote.visibility = View.VISIBLE
            googleButton.visibility = View.GONE
            twoFaButton.visibility = View.VISIBLE
            // Three states: not enrolled, enrolled and verified, or enrolled but not verified.
            twoFaButton.text = when {
                !auth.twofaEnrolled -> "Set Up 2FA"
                auth.twofaVerified -> "2FA is on"
                else -> "Verify 2FA"
            }
            // The button is disabled only when 2FA is both enrolled and verified, because nothing
            // is left to do in that state.
            twoFaButton.isEnabled = !(auth.twofaEnrolled && auth.twofaVerified)
        } else {
            accountStatus.text = "မဝင်ရသေးပါဘူး။"
            keyNote.visibility = View.GONE
            googleButton.visibility = View.VISIBLE
            twoFaButton.visibility = View.GONE
        }
    }

    private fun googleSignIn() {
        accountMessage.text = "Google ဖွင့်နေပါတယ်…"
        // The coroutine runs on Main, so the Failed branch can write to views directly, and
        // exchangeToken is also called from the main thread.
        scope.launch {
            when (val outcome = GoogleAuth.signIn(this@WizardActivity)) {
                is GoogleAuth.Outcome.Ok -> exchangeToken(outcome.identity)
                is GoogleAuth.Outcome.Failed ->
                    accountMessage.text = "Google နဲ့ ဝင်တာ မရပါဘူး။ ပြန်စမ်းပေးပါနော်။"
            }
        }
    }

    private fun exchangeToken(identity: GoogleAuth.Identity) {
        // The server base is read on the UI thread before the job is queued, so the worker gets a
        // fixed value.
        val base = AppSettings(this).serverBase
        executor.execute {
            when (val res = AuthApi.exchangeGoogleToken(base, identity.idToken)) {
                is AuthApi.Exchange.Ok -> runOnUiThread {
                    // A result that arrives after the wizard has closed is dropped instead of
                    // touching views that are gone.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    AuthStore(this).saveSession(
                        res.session.token, res.session.email.ifBlank { identity.email },
                        identity.name, res.session.twofaEnrolled, res.session.twofaVerified,
                    )
                    accountMessage.text = ""
                    refreshAccountStatus()
                    // This runs after saveSession, so the fetch sees the user as signed in and
                    // sends the session token instead of a shop key.
                    fetchShopKeyAndProfile()
                }
                is AuthApi.Exchange.NotEnabled -> runOnUiThread {
                    accountMessage.text = "Google ဝင်တာ မရသေးပါဘူး။ အီးမေးလ်က ကီးနဲ့ ဝင်ပေးပါနော်။"
                }
                is AuthApi.Exchange.Rejected -> runOnUiThread { accountMessage.text = res.message }
                is AuthApi.Exchange.Failed -> runOnUiThread {
                    accountMessage.text = "ဆာဗာ မရပါဘူး။ အင်တာနက် စစ်ပြီး ပြန်စမ်းပေးပါနော်။"
                }
            }
        }
    }

    /**
     * Picks exactly one credential: the session token when signed in, otherwise a non-blank stored
     * shop key. With neither available, nothing is queued.
     */
    private fun fetchShopKeyAndProfile() {
        val settings = AppSettings(this)
        val auth = AuthStore(this)
        val session = if (auth.isSignedIn) auth.sessionToken else null
        val shopKey = if (auth.isSignedIn) null else settings.shopKey.takeIf { it.isNotBlank() }
        if (session == null && shopKey == null) return
        val base = settings.serverBase
        executor.execute {
            // A null response leaves the stored shop keys as they were.
            AuthApi.fetchShopKey(base, session, shopKey)?.let {
                ShopKeys(this).putKey(it.shopId, it.keyVer, it.keyB64)
            }
            val shopName = AuthApi.shopProfile(base, session, shopKey)?.effectiveShopName
            // A null or blank profile name is ignored, so a name saved earlier is kept.
            if (!shopName.isNullOrBlank()) settings.serverShopName = shopName
        }
    }

    private fun finishAccountStep() {
        val settings = AppSettings(this)
        val auth = AuthStore(this)
        val shopName = shopNameField.text.toString().trim()
        val shopKey = shopKeyField.text.toString().trim()
        // The name is checked first, then credentials. A signed-out user with a typed shop key
        // passes, and so does a signed-in user with an empty key field.
        when {
            shopName.isEmpty() -> {
                accountMessage.text = "ဆိုင်နာမည် ထည့်ပေးပါနော်။"
                return
            }
            !auth.isSignedIn && shopKey.isEmpty() -> {
                accountMessage.text = "အရင် ဝင်ပေးပါနော်။"
                return
            }
        }
        // A new key clears cached ShopKeys so that data fetched for the old key is not reused. An
        // empty field or an unchanged key leaves both as they were.
        if (shopKey.isNotEmpty() && shopKey != settings.shopKey) {
            settings.shopKey = shopKey
            ShopKeys(this).clear()
        }
        // The name is saved locally whether or not the server update below succeeds.
        settings.printShopName = shopName

        val session = if (auth.isSignedIn) auth.sessionToken else null
        val base = settings.serverBase
        // Only a signed-in user pushes the name to the server. A shop-key user keeps it locally
        // only.
        executor.execute {
            if (session != null) AuthApi.setShopName(base, session, shopName)
        }
        fetchShopKeyAndProfile()
        // The wizard moves on at once; the queued jobs finish in the background and do not block
        // the printer step.
        goToStep(3)
    }

    // ── printer ──────────────────────────────────────────────────────────────

    private fun refreshPrinterStatus() {
        // A local copy lets the null check smart-cast, because the field is a mutable var.
        val p = printer
        if (p != null) {
            printerStatus.text = "Printer: ${p.name} (${p.kind.label})"
            testPrintButton.visibility = View.VISIBLE
            printerContinue.visibility = View.VISIBLE
        } else {
            printerStatus.text = "ပရင်တာ မရွေးရသေးပါဘူး။"
            testPrintButton.visibility = View.GONE
            // Once the user has skipped, Continue stays visible even though no printer is set.
            if (!printerSkipped) printerContinue.visibility = View.GONE
        }
    }

    private fun testPrint() {
        // Without a printer this returns before changing the status text.
        val p = printer ?: return
        val settings = AppSettings(this)
        // The test ticket uses the same name fallback as the prefill in onCreate.
        val data = EscPos.testPrint(settings.printShopName.ifBlank { settings.serverShopName })
        printerStatus.text = "စမ်းထုတ်နေပါတယ်…"
        executor.execute {
            // The send runs on the shared executor, so it may wait behind account jobs that are
            // still queued.
            val result = PrinterManager.send(this, p, data)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                printerStatus.text = when (result) {
                    is PrinterManager.SendResult.Ok ->
                        "စမ်းထုတ်ပြီးပါပြီ။ အဆင်ပြေရင် Continue နှိပ်ပါနော်။"
                    is PrinterManager.SendResult.Failed ->
                        "စမ်းထုတ် မရပါဘူး။ ပြန်စမ်းပေးပါနော်။"
                }
            }
        }
    }
}
