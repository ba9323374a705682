/*
 * Tests the home screen's history list. Before each test, two labels encoded with the cached key
 * are stored, and the list is read back row by row as title and subtitle. The first test filters,
 * opens and reprints a row, then denies the camera. The second adds the relay's search hits, which
 * need the shop key. It checks that a job already held locally is not listed twice, and that a
 * session with 2FA enrolled gets a notice in the history label.
 */
package com.brasalor.jquick

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HomeTest : HostTest() {
    @Before
    fun twoScannedJobs() {
        AppSettings(app).onboardingDone = true
        // Caches version 2 of the shop key, matching the keyVer that label() uses by default, so
        // both stored labels can be decoded.
        ShopKeys(app).putKey(SHOP, 2, KEY_B64)
        HistoryStore(app).add(label("JR-2026-0101"))
        HistoryStore(app).add(label("JR-2026-0555", cust = "Ma Thida"))
    }

    private fun MainActivity.search(q: String) {
        findViewById<EditText>(R.id.search_box).setText(q)
        // idleFor runs every main-looper task due within 800 ms, which covers any delay the box
        // applies before it searches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    private fun MainActivity.rows(): List<String> {
        val list = findViewById<ListView>(R.id.history_list)
        // Builds each row through the adapter with no recycled view, then joins title and subtitle
        // with " | " so assertions can split on it.
        return List(list.adapter.count) { i ->
            val row = list.adapter.getView(i, null, list)
            row.findViewById<TextView>(R.id.row_title).text.toString() + " | " + row.findViewById<TextView>(R.id.row_subtitle).text
        }
    }

    @Test
    fun historyListsFiltersAndOpensRecords() {
        val home = launch(MainActivity::class.java).get()
        assertEquals("History (2)", home.text(R.id.history_label))
        // The second label added is expected in row 0, so the list must show the latest addition
        // first.
        assertEquals("Ma Thida", home.rows()[0].substringBefore(" |"))
        home.search("thida")
        assertEquals(listOf("Ma Thida"), home.rows().map { it.substringBefore(" |") })

        val list = home.findViewById<ListView>(R.id.history_list)
        shadowOf(list).performItemClick(0)
        val open = nextStarted()!!
        assertEquals(RecordActivity::class.java.name, open.component!!.className)
        assertTrue(open.getStringExtra("raw")!!.startsWith("JQ3:"))

        // A long press opens a dialog whose first item starts PrintPreviewActivity in sticker-only
        // mode.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val reprint = nextStarted()!!
        assertEquals(PrintPreviewActivity::class.java.name, reprint.component!!.className)
        assertEquals("STICKER_ONLY", reprint.getStringExtra("print_mode"))

        home.findViewById<TextView>(R.id.btn_scan).performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered by calling onRequestPermissionsResult directly, with the request
        // code this test expects the screen to use.
        home.onRequestPermissionsResult(41, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("ကုဒ် ဖတ်ဖို့ ကင်မရာ လိုပါတယ်နော်။", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun searchAlsoListsTheRelaysHits() {
        AppSettings(app).shopKey = SHOP_KEY
        val home = launch(MainActivity::class.java).get()
        home.search("0102")
        // A hit that only the relay holds is marked by a trailing "server" in its subtitle.
        waitFor("the relay's hit") { home.rows() == listOf("U Kyaw | 2026-12-03 14:40 · iPhone 12 · No charging · server") }
        // Its local copy suppresses the relay's JR-2026-0101.
        home.search("daw hla")
        // Waits for the second records request, so the relay has answered this query before the
        // test checks that only the local row remains.
        waitFor("the search") { relay.requests.count { it == "GET /api/records" } == 2 }
        waitFor("local only") { home.rows().size == 1 && !home.rows()[0].endsWith("server") }

        // Enrolling 2FA for the owner and then signing in makes the next search end with a 2FA
        // notice in the history label.
        relay.enrol(OWNER, "JBSWY3DPEHPK3PXP")
        signIn()
        home.search("kyaw")
        waitFor("the 2FA notice") { home.text(R.id.history_label).endsWith("2FA လိုပါတယ်") }
    }
}
