/*
 * Runs sale, refund, annulment, deposit and withdrawal cheques through the CKO providers after a
 * shift is opened. Each answer must carry the expected cheque number and a 32-character upper-case
 * hex uid. It must also carry a two-digit, dot-separated date with a year starting 20, followed by
 * a time.
 */
package com.mileria.cko

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Cheque jobs of the CKO providers on the token stand-in: each answers date, number and uid. */
class CkoChequeJobsTest : CkoJobs() {

    @Before
    fun shift() = openShift()

    private fun assertCheque(number: Int, answer: JSONObject) {
        assertEquals(number, answer.getInt("chequeNumber"))
        assertTrue(answer.getString("uid"), answer.getString("uid").matches(Regex("[0-9A-F]{32}")))
        assertTrue(answer.getString("date"), answer.getString("date").matches(Regex("\\d\\d\\.\\d\\d\\.20\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun saleWithSeveralItems() {
        // Totals: 10.00 + (3.75 − 0.25) + 1.20 = 14.70, which the cash 10.00 and cashless 4.70 add
        // up to.
        val bill = sale(Triple("2.000", "10.00", "0.00"), Triple("0.750", "3.75", "0.25"), Triple("1.000", "1.20", "0.00"),
            cash = "10.00", cashless = "4.70")
        assertCheque(1, ok("sale/sale/$bill", CASHIER))
    }

    @Test
    fun refund() {
        ok("sale/sale/" + sale(Triple("1.000", "5.00", "0.00"), cash = "5.00"), CASHIER)
        val bill = """{"type":0,"id":1,"qantity":"1.000","totalSum":"5.00","totalCashlessSum":"0.00","totalCashSum":"5.00","totalOtherSum":"0.00"}"""
        // Numbered 2 because the sale just made took number 1 in this shift.
        assertCheque(2, ok("moneyback/sale/$bill", CASHIER))
    }

    @Test
    fun annulment() {
        ok("sale/sale/" + sale(Triple("1.000", "7.00", "0.00"), cash = "7.00"), CASHIER)
        val bill = """{"id":1,"totalSum":"7.00","totalCashlessSum":"0.00","totalCashSum":"7.00","totalOtherSum":"0.00"}"""
        assertCheque(2, ok("rollback/sale/$bill", CASHIER))
    }

    @Test
    fun cashDeposit() {
        // A deposit is answered with code 0 rather than 100.
        assertCheque(1, ok("deposit/refound/100.0", CASHIER, code = 0))
    }

    @Test
    fun cashWithdrawal() {
        ok("deposit/refound/100.0", CASHIER, code = 0)
        assertCheque(2, ok("refound/refound/40.5", CASHIER))
        // 100.0 deposited less 40.5 withdrawn leaves 59.5 as sumOfMoney.
        assertEquals(59.5, ok("shiftinfo/").getDouble("sumOfMoney"), 0.0)
    }
}
