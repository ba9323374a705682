/*
 * Gives every test the same host. Before each test it starts fresh relay and printer objects,
 * installs the app against the relay's base with OWNER as the shop's account, and unlocks AppLock.
 * After each test it stops both. The helpers launch activities fully set up, sign in through a
 * real token exchange, poll the main looper for background replies, and read the start queue.
 * label builds JQ3 text that the tests decode with KEY.
 */
package com.brasalor.jquick

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.brasalor.jquick.stubs.JQuickHost
import com.brasalor.jquick.stubs.PrinterStandIn
import com.brasalor.jquick.stubs.RelayStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app on its Robolectric host with the relay and printer stand-ins, as the start joins them. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var app: Application
    lateinit var relay: RelayStandIn
    lateinit var printer: PrinterStandIn

    @Before
    fun host() {
        app = RuntimeEnvironment.getApplication()
        relay = RelayStandIn.fromFile().start()
        printer = PrinterStandIn().start()
        JQuickHost.install(app, relay.base, listOf(OWNER))
        // Unlocking after install means every test starts unlocked, so tests that need the lock
        // must set it themselves.
        AppLock.unlock()
    }

    @After
    fun stopStandIns() {
        relay.stop()
        printer.stop()
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * activity returned is on screen.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    fun signIn(email: String = OWNER) {
        // The cast throws when the relay refuses the token, so a refusal fails the test at sign-in
        // rather than in a later assertion.
        val token = AuthApi.exchangeGoogleToken(relay.base, idToken(email)) as AuthApi.Exchange.Ok
        // Saves the relay's 2FA flags exactly as returned, so screens see the same state as after
        // a sign-in through the UI.
        AuthStore(app).saveSession(token.session.token, email, "", token.session.twofaEnrolled, token.session.twofaVerified)
    }

    /** Runs the main looper until [cond] holds, as the app's background replies arrive. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // Each pass idles the looper, checks the condition, then sleeps 20 ms so background
        // threads can post their replies. After ten seconds the check fails with the awaited
        // item's name.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Removes and returns the oldest started intent, or null when none is queued, so each call
     * consumes one start.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    companion object {
        const val OWNER = "owner@jrepair.example"
        const val SHOP = "shop-hledan"
        const val SHOP_KEY = "hledan-counter-2026"
        const val KEY_B64 = "lYd/Vng9W6zflaU+aehXzHzqsKMC2ifhCWpQNMFxQeU="
        val KEY: ByteArray = java.util.Base64.getDecoder().decode(KEY_B64)

        /** A JQ3 label as the shop's desk program prints it. */
        fun label(job: String = "JR-2026-0101", cust: String = "Daw Hla", charge: String = "80000 Ks",
                  shopId: String = SHOP, keyVer: Int = 2, key: ByteArray = KEY): String =
            JqCodec.encode(shopId, keyVer, JqCrypto(key), job, "R-" + job.takeLast(4), "J Repair Hledan",
                "2026-12-01 10:15", "Ko Aung", cust, "09420011223", "Galaxy A54", "356789012345678",
                "Cracked screen", charge, "Screen replaced", "J Quick desk")

        /**
         * Builds a three-part dotted token: a fixed first part, the aud and email claims as
         * unpadded URL-safe Base64, and an empty last part.
         */
        fun idToken(email: String, aud: String = GoogleAuth.WEB_CLIENT_ID): String {
            val enc = java.util.Base64.getUrlEncoder().withoutPadding()
            val claims = org.json.JSONObject().put("aud", aud).put("email", email).toString()
            return "e30." + enc.encodeToString(claims.toByteArray()) + "."
        }
    }
}
