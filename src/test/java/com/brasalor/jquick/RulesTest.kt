/*
 * Exercises the pure rules and the HTTP helpers: record search, display rows, printer storage
 * strings and settings fallbacks. It also checks how AuthApi and ServerApi map the relay's answers
 * to result types. The last test runs against the relay HostTest provides, and uses an unreachable
 * local port to produce network failures.
 */
package com.brasalor.jquick

import com.brasalor.jquick.PrinterManager.Kind
import com.brasalor.jquick.PrinterManager.Printer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: search, display rows, printer memory, settings and the relay's answers. */
class RulesTest : HostTest() {
    /**
     * Arguments follow payloadJson's order, then raw. The job number and customer are left empty
     * to exercise the fallbacks.
     */
    private val rec = JqCodec.JobRecord(3, "JR-7", "", "Hledan", "2026-12-01", "Ko Aung", "", "0942", "Redmi 9",
        "3567", "No power", "9000 Ks", "", "", "")

    @Test
    fun searchAndDisplayRows() {
        // Matching trims the query, ignores case, and looks at the model, job id and summary; a
        // blank query matches everything.
        assertTrue(RecordSearch.matches(rec, "  REDMI "))
        assertTrue(RecordSearch.matches(rec, "jr-7"))
        assertTrue(RecordSearch.matches(rec.copy(sum = "Battery weak"), "battery"))
        assertTrue(RecordSearch.matches(rec, " "))
        assertFalse(RecordSearch.matches(rec, "iphone"))

        val rows = RecordDisplay.rows(rec)
        // An empty job number is shown as a dash rather than dropped.
        assertEquals(listOf("Receipt No.", "—"), listOf(rows[0].label, rows[0].value))
        assertTrue(rows.none { it.label == "Issued By" })
        // The Issued By row appears only when app is set, and then as the last row.
        assertEquals("Issued By", RecordDisplay.rows(rec.copy(app = "desk")).last().label)
        assertEquals("Redmi 9", RecordDisplay.historyTitle(rec))
        // The subtitle joins the time stamp, job id and fault with middle dots. With no job and no
        // model, the title falls back to "Job record".
        assertEquals("2026-12-01 · JR-7 · No power", RecordDisplay.historySubtitle(rec))
        assertEquals("Job record", RecordDisplay.historyTitle(rec.copy(job = "", model = "")))
    }

    @Test
    fun printerStorageAndSettingsFallbacks() {
        val p = Printer(Kind.BLE, "PT|210", "AA:BB")
        // The storage value round-trips even with a pipe in the name, while id() and an unknown
        // kind both fail to parse.
        assertEquals(p, Printer.parse(p.storageValue()))
        assertNull(Printer.parse(p.id()))
        assertNull(Printer.parse("USB|x|y"))

        val settings = AppSettings(app)
        settings.serverBase = " http://relay.example/ "
        // The base is trimmed of spaces and of the trailing slash, and a blank value reverts to
        // DEFAULT_BASE.
        assertEquals("http://relay.example", settings.serverBase)
        settings.serverBase = "  "
        assertEquals(AppSettings.DEFAULT_BASE, settings.serverBase)
        settings.printFooter = "  "
        // With no local footer, the relay's footer wins over the default one.
        assertEquals(AppSettings.DEFAULT_FOOTER, settings.effectivePrintFooter())
        settings.serverFooter = "From relay"
        assertEquals("From relay", settings.effectivePrintFooter())
        settings.serverShopName = "Relay name"
        // An empty shop name from the code falls back to the relay's name; a non-empty one is
        // kept.
        assertEquals("Relay name", settings.effectivePrintShopName(""))
        assertEquals("Code shop", settings.effectivePrintShopName("Code shop"))
        settings.setLastPrinter(Printer(Kind.WIFI, "W", "h:1"))
        settings.setLastPrinter(p)
        // The last printer is remembered both per kind and overall, so saving a BLE printer keeps
        // the WiFi one.
        assertEquals(p, settings.lastPrinterAny())
        assertEquals("h:1", settings.lastPrinter(Kind.WIFI)!!.address)
    }

    @Test
    fun authApiMapsTheRelaysAnswers() {
        val base = relay.base
        assertTrue(AuthApi.exchangeGoogleToken(base, idToken(OWNER)) is AuthApi.Exchange.Ok)
        // An unknown account maps to Rejected with the relay's message, a wrong audience also maps
        // to Rejected, and a failed connection maps to Failed.
        assertEquals(AuthApi.Exchange.Rejected("stranger@mail.example is not an account of this shop."),
            AuthApi.exchangeGoogleToken(base, idToken("stranger@mail.example")))
        assertTrue(AuthApi.exchangeGoogleToken(base, idToken(OWNER, aud = "other")) is AuthApi.Exchange.Rejected)
        assertEquals(AuthApi.Exchange.Failed, AuthApi.exchangeGoogleToken("http://127.0.0.1:1", idToken(OWNER)))
        relay.data.put("google_sign_in", false)
        // With Google sign-in switched off at the relay, the exchange reports NotEnabled. The flag
        // is restored for the rest of the test.
        assertEquals(AuthApi.Exchange.NotEnabled, AuthApi.exchangeGoogleToken(base, idToken(OWNER)))
        relay.data.put("google_sign_in", true)

        signIn()
        val token = AuthStore(app).sessionToken
        assertEquals(AuthApi.Fetch.NotFound, AuthApi.fetchRecordWithSession(base, token, "JR-none"))
        assertEquals("40000 Ks", (AuthApi.fetchRecordWithSession(base, token, "JR-2026-0102") as AuthApi.Fetch.Ok).record.charge)
        // Confirming before any enrolment gives Failed, not WrongCode.
        assertEquals(AuthApi.Confirm.Failed, AuthApi.twoFaConfirm(base, token, "123456"))
        val enrol = (AuthApi.twoFaEnroll(base, token, null) as AuthApi.Enroll.Ok).enrolment
        // Picks a code that differs from the current one, since 000000 and 111111 cannot both be
        // current.
        val wrong = if (com.brasalor.jquick.stubs.RelayStandIn.totp(enrol.secret) == "000000") "111111" else "000000"
        assertEquals(AuthApi.Confirm.WrongCode, AuthApi.twoFaConfirm(base, token, wrong))
        // Fetching the shop key needs no session. A wrong shop key gives null, and so does
        // fetchLatest.
        assertEquals(AuthApi.ShopKey(SHOP, 2, KEY_B64), AuthApi.fetchShopKey(base, null, SHOP_KEY))
        assertNull(AuthApi.fetchShopKey(base, null, "wrong"))
        assertNull(ServerApi.fetchLatest(base, "wrong", "JR-2026-0101"))
        assertEquals("R-0101", ServerApi.fetchLatest(base, SHOP_KEY, "JR-2026-0101")!!.record.jobNo)
        assertTrue(ServerApi.checkServer(base))
        assertFalse(ServerApi.checkServer("http://127.0.0.1:1"))
    }
}
