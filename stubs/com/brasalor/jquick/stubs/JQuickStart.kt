/*
 * The start: runs J Quick from its launcher activity under Robolectric (its host here) with the
 * relay and printer stand-ins on 127.0.0.1, and prints what the first screen shows.
 *   mvn -B -q test -Dtest=JQuickStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.brasalor.jquick.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.brasalor.jquick.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JQuickStart {
    @Test
    fun start() {
        val relay = RelayStandIn.fromFile().start()
        val printer = PrinterStandIn().start()
        val app = RuntimeEnvironment.getApplication()
        JQuickHost.install(app, relay.base, emptyList())
        println("Relay stand-in: ${relay.base}   WiFi printer stand-in: ${printer.address}")
        // Before setup is done MainActivity hands over to the wizard in onCreate: follow it as Android would.
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity: Activity = if (!main.get().isFinishing) main.start().resume().visible().get() else {
            val next = shadowOf(app).nextStartedActivity
            Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        println("== ${activity.javaClass.simpleName} ==")
        dump(activity.window.decorView)
    }

    private fun dump(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && (v.text.isNotBlank() || v.hint != null)) println(if (v.text.isBlank()) "[${v.hint}]" else v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
}
