/*
 * Checks that the launcher opens MainActivity. Until onboardingDone is set, MainActivity hands
 * over to WizardActivity and finishes; afterwards it shows the home screen.
 */
package com.brasalor.jquick

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : HostTest() {
    @Test
    fun launcherHandsOverToTheWizardUntilSetupIsDone() {
        assertTrue(app is JQuickApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // The activity is only created, not resumed, so the hand-over must already happen during
        // creation.
        val first = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(first.get().isFinishing)
        assertEquals(WizardActivity::class.java.name, nextStarted()!!.component!!.className)

        AppSettings(app).onboardingDone = true
        val home = launch(MainActivity::class.java).get()
        assertEquals("History", home.text(R.id.history_label))
    }
}
