/*
 * Tests the app lock across its screens. A cold start with a local authenticator secret opens
 * LockActivity once, the biometric button shows or hides by SDK level, and a code from
 * RelayStandIn.totp over the same secret unlocks the app. Time away is tested by writing
 * AppLock.lastBackgroundAt directly. With no local secret, the code goes to the relay, and a
 * failed relay call shows a message. HostTest.host unlocks before each test, so every test sets
 * its own AppLock state.
 */
package com.brasalor.jquick

import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.brasalor.jquick.stubs.RelayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers

class AppLockTest : HostTest() {
    private val secret = "JBFHX9CSUMMI2IFV"

    @Before
    fun enrolled() {
        AppSettings(app).onboardingDone = true
        AuthStore(app).twofaEnrolled = true
        AuthStore(app).localTotpSecret = secret
    }

    private fun LockActivity.unlockWith(code: String) {
        findViewById<EditText>(R.id.lock_code).setText(code)
        findViewById<Button>(R.id.btn_unlock_code).performClick()
    }

    /**
     * Reads queued start intents until one opens LockActivity. any() stops at the first match, so
     * later intents stay queued, and a false result means the queue was drained.
     */
    private fun lockStarted() = generateSequence { nextStarted() }.any { it.component?.className == LockActivity::class.java.name }

    @Test
    fun coldStartLocksUntilTheLocalCodeUnlocks() {
        launch(MainActivity::class.java)
        // count(), unlike any(), drains the whole queue, so a result of exactly 1 shows the cold
        // start locked only once.
        assertEquals(1, generateSequence { nextStarted() }.count { it.component?.className == LockActivity::class.java.name })
        assertTrue(AppLock.locked)
        // The biometric button's visibility is checked right after the shadow BiometricManager is
        // told it can authenticate.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val lock = launch(LockActivity::class.java).get()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.btn_unlock_bio).visibility)
        // Android 9 has no BiometricManager: no button there.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to Android 9 for one launch and restored in finally, so later launches
        // and tests see the real level again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(View.GONE, launch(LockActivity::class.java).get().findViewById<View>(R.id.btn_unlock_bio).visibility)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Back moves the task behind but does not finish the lock, so the lock stays in place
        // underneath.
        lock.onBackPressed()
        assertTrue(shadowOf(lock).isTaskMovedToBack && !lock.isFinishing)
        lock.unlockWith("")
        assertEquals("ကုဒ် ထည့်ပေးပါနော်။", lock.text(R.id.lock_message))
        // Picks a wrong code that cannot match the live one: 000000, or 111111 when 000000 happens
        // to be the current code.
        lock.unlockWith(if (RelayStandIn.totp(secret) == "000000") "111111" else "000000")
        assertEquals("ကုဒ် မမှန်ပါဘူး။", lock.text(R.id.lock_message))
        lock.unlockWith(RelayStandIn.totp(secret))
        assertFalse(AppLock.locked)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun awayMoreThanFifteenMinutesLocksAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppLock.unlock()
        // Drains the start queue so the lockStarted checks below see only the starts caused by the
        // resumes.
        generateSequence { nextStarted() }.count()
        main.pause().stop()
        assertTrue(AppLock.lastBackgroundAt > 0)
        // Fourteen minutes ago is under the fifteen-minute limit, so resuming must not lock.
        // Sixteen minutes below is over it and must lock.
        AppLock.lastBackgroundAt = System.currentTimeMillis() - 14 * 60_000L
        main.restart().resume()
        assertFalse(lockStarted())
        main.pause().stop()
        AppLock.lastBackgroundAt = System.currentTimeMillis() - 16 * 60_000L
        main.restart().resume()
        assertTrue(lockStarted())
    }

    @Test
    fun withoutTheLocalSecretTheRelayDecides() {
        relay.enrol(OWNER, secret)
        signIn()
        // The relay has the secret enrolled but the device copy is empty. The code therefore goes
        // to the relay, and a success also sets twofaVerified.
        AuthStore(app).localTotpSecret = ""
        AppLock.locked = true
        val lock = launch(LockActivity::class.java).get()
        lock.unlockWith(RelayStandIn.totp(secret))
        waitFor("the relay's unlock") { lock.isFinishing }
        assertFalse(AppLock.locked)
        assertTrue(AuthStore(app).twofaVerified)

        // Points the relay base at an address this test expects to be unreachable, so the unlock
        // must end on the server-error text.
        AppSettings(app).serverBase = "http://127.0.0.1:1"
        val offline = launch(LockActivity::class.java).get()
        offline.unlockWith("123456")
        waitFor("the failure") { offline.text(R.id.lock_message) == "ဆာဗာ မရပါဘူး။ အင်တာနက် ချိတ်ပြီး ပြန်စမ်းပေးပါနော်။" }
    }
}
