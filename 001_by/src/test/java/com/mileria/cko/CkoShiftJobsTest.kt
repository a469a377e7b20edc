/*
 * Each test logs in or opens a shift through the base class and makes cheques through the
 * providers. It then compares the JSON answers of the info, report and shift-totals jobs with sums
 * worked out from those cheques. Two tests act on the token directly: one opens a backdated shift,
 * and one advances the token's clock.
 */
package com.mileria.cko

import android.content.Context
import com.mileria.cko.managers.SkoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** PIN, shift, reports, state and journal jobs of the CKO providers on the token stand-in. */
class CkoShiftJobsTest : CkoJobs() {

    @Test
    fun pinLogin() {
        assertEquals("{}", login().toString())
    }

    @Test
    fun wrongPinIsRefused() {
        assertEquals(101 to "Неверный пин-код", query("verification/pin/654321"))
    }

    @Test
    fun pinChangeWithPuk() {
        // change_pin takes the PUK and the new PIN as its projection; afterwards the old PIN is
        // refused and the new one logs in.
        assertEquals("{}", ok("change_pin", arrayOf(PUK, "654321")).toString())
        assertEquals(101 to "Неверный пин-код", query("verification/pin/$PIN"))
        login("654321")
    }

    @Test
    fun openShiftThenInfoShowsIt() {
        openShift()
        val info = ok("info/pin/2")
        assertTrue(info.getBoolean("shiftIsOpen"))
        assertEquals("191234567", info.getString("unp"))
        assertEquals("310000123", info.getString("deviceId"))
        assertEquals(SERIAL, info.getString("deviceSerialNumber"))
        assertEquals(6, info.getInt("pinMaxLength"))
        assertEquals(0, info.getInt("documentsCount"))
        assertFalse(info.getBoolean("sfiftIsExpired"))
    }

    @Test
    fun shiftOpenOverADayIsExpired() {
        login()
        SkoManager.getToken().run {
            // The shift is opened on the token itself, 30 × 3,600,000 ms = 30 hours in the past,
            // which is more than a day.
            openShift(tokenRegistrationInfo.unp.toLong(), tokenRegistrationInfo.deviceId.toLong(), Date(System.currentTimeMillis() - 30 * 3_600_000L), arrayListOf())
        }
        assertTrue(ok("info/pin/2").getBoolean("sfiftIsExpired"))
    }

    @Test
    fun reportsReflectTheCheques() {
        openShift()
        ok("deposit/refound/100.0", CASHIER, code = 0)
        // Sale total: 10.00 + (6.30 − 1.00) = 15.30, paid as 10.00 cash and 5.30 cashless.
        ok("sale/sale/" + sale(Triple("2.000", "10.00", "0.00"), Triple("1.500", "6.30", "1.00"), cash = "10.00", cashless = "5.30"), CASHIER)
        ok("moneyback/sale/" + """{"type":0,"id":1,"qantity":"1.000","totalSum":"2.00","totalCashlessSum":"0.00","totalCashSum":"2.00","totalOtherSum":"0.00"}""", CASHIER)
        ok("refound/refound/50.0", CASHIER)

        val x = ok("xreport/refound/")
        // Four cheques (deposit, sale, money-back, withdrawal) give salesCount 4, numbered 1 to 4,
        // in shift 1.
        assertEquals(listOf("191234567", "310000123", "1", "4", "1", "4"),
            listOf("unp", "cashRegisterId", "number", "salesCount", "firstSaleNumber", "lastSaleNumber").map { x.getString(it) })
        val byn = x.getJSONArray("counters").getJSONObject(0)
        assertEquals(listOf("BYN", "1", "15.30", "5.30", "10.00", "1", "2.00", "1", "100.00", "1", "50.00", "0"),
            listOf("currency", "saleCount", "saleSum", "saleCashlessSum", "saleCashSum", "moneyBackCount", "moneyBackSum",
                "depositCount", "depositSum", "withdrawCount", "withdrawSum", "rollbackCount").map { byn.getString(it) })

        val totals = ok("shiftinfo/")
        // Cash on hand: 100 deposited + 10.00 cash sale − 2.00 refund − 50 withdrawn = 58.0, the
        // same figure cashIn must show below.
        assertEquals(listOf(58.0, 15.3, 100.0, 2.0, 50.0),
            listOf("sumOfMoney", "sumOfSales", "sumOfDeposit", "sumOfReturns", "sumOfWithdraws").map { totals.getDouble(it) })

        val info = ok("info/pin/2")
        assertEquals(4, info.getInt("documentsCount"))
        assertEquals(58.0, info.getDouble("cashIn"), 0.0)
    }

    @Test
    fun closeShiftWithZReport() {
        openShift()
        ok("sale/sale/" + sale(Triple("1.000", "15.30", "0.00"), cash = "15.30"), CASHIER)

        // Closing answers with code 0, and the Z report takes cheque number 2 after the one sale.
        val z = ok("closeshift/refound/0", code = 0)
        assertEquals(listOf("191234567", "310000123", "1", "1", "1", "1", "2"),
            listOf("unp", "cashRegisterId", "number", "salesCount", "firstSaleNumber", "lastSaleNumber", "chequeNumber").map { z.getString(it) })
        assertEquals("15.30", z.getJSONArray("counters").getJSONObject(0).getString("saleSum"))
        assertTrue(z.getString("uid").matches(Regex("[0-9A-F]{32}")))
        assertEquals(z.getString("date"), z.getString("shiftCloseDate"))

        val info = ok("info/pin/2")
        assertFalse(info.getBoolean("shiftIsOpen"))
        // The sale and the Z report make the two documents counted after closing.
        assertEquals(2, info.getInt("documentsCount"))
    }

    @Test
    fun stateAndCashierName() {
        assertEquals("""{"buildVersion":"1.0.0","codeVersion":221109}""", ok("state").toString())
        assertEquals("{}", ok("settings/Петрова").toString())
        assertEquals("Петрова", app.getSharedPreferences("sko_settings", Context.MODE_PRIVATE).getString("kassa_worker_key", null))
    }

    @Test
    fun eventJournal() {
        openShift()
        ok("closeshift/refound/0", code = 0)
        // token opened by the call, reopened for the login, then shift open and close
        assertEquals(listOf(1010, 1011, 1010, 26, 27), events())
    }

    @Test
    fun tokenErrorIsAnsweredAndJournaled() {
        openShift()
        // Moving the token clock 25 hours forward puts the open shift over 24 hours. The deposit
        // is then refused with token error 42, and the journal's last event must be code 3.
        token.advanceClock(25 * 3_600_000L)
        assertEquals(101 to "Ошибка СКО (42) - Смена открыта более 24 часов",
            query("deposit/refound/10.0", CASHIER))
        assertEquals(3, events().last())
    }
}
