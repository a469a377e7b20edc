/*
 * Runs each SDK action through the caller set up by SdkJobs. A call is made on the caller, serve()
 * starts SdkApi with the intent the caller sent, and the test drives the screens: the PIN, the
 * close button and question dialogs. answer() then takes the reply and runs print jobs while it
 * waits. Calls answered without serve() start no SdkApi screen: init, info, close, the unprinted X
 * report and a refused closeShift. The calls are ordered as the Kassa requires: a session before a
 * shift and a shift before money orders. Results are checked against the answer fields, the text
 * in printed and the CKO's X report counters read through cko().
 */
package com.mileria.kassa

import android.content.pm.PackageInfo
import by.calrimex.titansdk.request.CheckLine
import by.calrimex.titansdk.request.CheckRequest
import by.calrimex.titansdk.request.Goods
import by.calrimex.titansdk.request.Payment
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.InfoResponse
import by.calrimex.titansdk.response.ReportResponse
import by.calrimex.titansdk.response.Statuses
import com.mileria.kassa.domain.SkoInfoKeeper
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Each SDK action through the titansdk client: MileRia → SdkApi → the Kassa's screens → the CKO. */
class SdkJobsTest : SdkJobs() {

    @Test
    fun initVersionOpenAndClose() {
        val packages = shadowOf(caller.packageManager)
        // Without the CKO package, init is refused with INITERROR.
        packages.removePackage("com.mileria.cko")
        caller.init()
        assertEquals(BaseResponse(Statuses.INITERROR, "Не установлена служба MileRiaSko"), answer<BaseResponse>())
        packages.installPackage(PackageInfo().apply { packageName = "com.mileria.cko" })
        caller.init()
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())

        caller.version()
        serve()
        // version needs an SdkApi screen, hence serve(), and answers with the version text as its
        // message.
        assertEquals(BaseResponse(Statuses.OK, "1.0.0_221109"), answer<BaseResponse>())
        caller.info()
        // Only the status is compared, since the InfoResponse carries other fields too.
        assertEquals(Statuses.NOTOPENED.ordinal, answer<InfoResponse>().baseResponse.status)

        caller.open("Иванова")
        serve()
        // A wrong PIN answers OPENERROR; the session is then opened again with the default PIN.
        enterPin("111111")
        assertEquals(BaseResponse(Statuses.OPENERROR, "Неверный пин-код"), answer<BaseResponse>())
        caller.open("Иванова")
        serve()
        enterPin()
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        caller.info()
        val info = answer<InfoResponse>()
        // The session is open but no shift is, so shiftOpened is false.
        assertEquals(listOf(0, "Иванова", false), listOf(info.baseResponse.status, info.cashier, info.shiftOpened))

        caller.close()
        // close ends the session, so the openShift that follows is answered NOTOPENED.
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        caller.openShift()
        assertEquals(Statuses.NOTOPENED.ordinal, answer<BaseResponse>().status)
    }

    @Test
    fun openShiftInfoAndMoneyOrders() {
        session()
        caller.openShift()
        serve()
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        caller.moneyOrder(10.0, true)
        serve()
        val deposit = answer<DocResponse>()
        assertEquals(BaseResponse(Statuses.OK), deposit.baseResponse)
        // position holds the document's date in the DATE form; the first argument is the message
        // shown on failure.
        assertTrue(deposit.position, deposit.position.matches(Regex(DATE)))
        caller.moneyOrder(4.0, false)
        serve()
        val withdraw = answer<DocResponse>()
        // The withdrawal is numbered right after the deposit.
        assertEquals(deposit.number.toInt() + 1, withdraw.number.toInt())
        assertTrue(printed, printed.contains("операции изъятия"))

        caller.info()
        val info = answer<InfoResponse>()
        // totalSum 6.0 is the 10 deposited less the 4 withdrawn.
        assertEquals(listOf(true, 6.0, SkoInfoKeeper.deviceSerialNumber, "Иванова"),
            listOf(info.shiftOpened, info.totalSum, info.serial, info.cashier))
        caller.closeShift()
        // The 6.0 still in the drawer makes the CKO refuse to close the shift.
        assertEquals(BaseResponse(Statuses.SKOERROR, "Обнаружен ненулевой остаток в кассе!"), answer<ReportResponse>().baseResponse)
    }

    @Test
    fun checkReprintAndRollback() {
        session()
        caller.openShift()
        serve()
        answer<BaseResponse>()
        // The lines come to 1.5 × 2 = 3.0 and 2.25 − 0.25 = 2.0, the 5.0 sale sum the CKO reports;
        // the 3.0 paid with typeFlag 1 comes back as cashSum and the 2.0 paid with typeFlag 3 as
        // otherSum.
        caller.check(CheckRequest(arrayListOf(CheckLine(Goods("Хлеб"), 1.5, 2.0),
            CheckLine(Goods("Молоко", 0, "4810000000001"), 2.25, 1.0, "Скидка", 0.25)),
            arrayListOf(Payment(3.0, 1), Payment(2.0, 3)), discountLabel = "Скидка", discountSum = 0.25))
        serve()
        // The sale is completed on the Kassa's close-bill screen.
        tap(R.id.close)
        val check = answer<CheckResponse>()
        assertEquals(listOf(BaseResponse(Statuses.OK), 3.0, 0.0, 2.0),
            listOf(check.docResponse.baseResponse, check.cashSum, check.cashlessSum, check.otherSum))
        assertTrue(check.docResponse.position, check.docResponse.position.matches(Regex(DATE)))
        assertTrue(printed, printed.contains("Молоко"))
        val sale = cko("xreport/refound/").getJSONArray("counters").getJSONObject(0)
        assertEquals(5.0, sale.getDouble("saleSum"), 0.0)

        caller.reprint(check.docResponse.number)
        serve()
        // Taken before answer() runs the print jobs, so the substring holds only the reprint's
        // text.
        val before = printed.length
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        assertTrue(printed.substring(before), printed.substring(before).contains("Хлеб"))

        // With paper out, the check still gets the next number but is answered with INTERNALERROR.
        System.setProperty("android.device.PrinterManager.paper", "out")
        caller.check(CheckRequest(arrayListOf(CheckLine(Goods("Соль"), 0.8, 1.0)), arrayListOf(Payment(0.8, 1))))
        serve()
        tap(R.id.close)
        val unprinted = answer<CheckResponse>()
        assertEquals(Statuses.INTERNALERROR.ordinal, unprinted.docResponse.baseResponse.status)
        assertEquals(check.docResponse.number.toInt() + 1, unprinted.docResponse.number.toInt())
        System.clearProperty("android.device.PrinterManager.paper")
        // With no number, reprint prints the last check, the one that failed to print.
        caller.reprint()
        serve()
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        assertTrue(printed, printed.contains("Соль"))

        caller.rollback(check.docResponse.number)
        serve()
        val rollback = answer<DocResponse>()
        assertEquals(BaseResponse(Statuses.OK), rollback.baseResponse)
        // Annulling the first check puts its 5.0 into rollbackSum.
        assertEquals(5.0, cko("xreport/refound/").getJSONArray("counters").getJSONObject(0).getDouble("rollbackSum"), 0.0)
        caller.rollback(check.docResponse.number) // once more: refused, and the caller hears it
        serve()
        assertEquals(BaseResponse(Statuses.SKOERROR, "Чек был аннулирован ранее!"), answer<DocResponse>().baseResponse)
    }

    @Test
    fun reportsTapeAndCloseShift() {
        session()
        caller.openShift()
        serve()
        answer<BaseResponse>()
        for (deposit in listOf(true, false)) {
            // 7.0 in and then 7.0 out, leaving the drawer at zero for the shift close.
            caller.moneyOrder(7.0, deposit)
            serve()
            answer<DocResponse>()
        }
        // The unprinted X report is answered without serve().
        caller.xReport(true)
        val x = answer<ReportResponse>()
        // cashIn is 0.0 after 7.0 in and 7.0 out.
        assertEquals(listOf(0, "Иванова", 7.0, 7.0, 0.0), listOf(x.baseResponse.status, x.cashier, x.depositSum, x.withdrawSum, x.cashIn))
        val before = printed.length
        caller.xReport(false)
        serve()
        // Only baseResponse is replaced, so every report figure must match the unprinted report's.
        assertEquals(x.copy(baseResponse = BaseResponse(Statuses.OK)), answer<ReportResponse>())
        assertTrue(printed.substring(before), printed.substring(before).contains("Сменный отчет (Х-отчет)"))

        caller.printTape()
        serve()
        // The tape is printed only after its question dialog is answered.
        tap(R.id.ok, dialog("question_dialog"))
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        assertTrue(printed, printed.contains("Контрольная лента"))

        caller.closeShift()
        serve()
        val z = answer<ReportResponse>()
        // The Z report carries the same number as the X report of that shift.
        assertEquals(listOf(0, 7.0, 7.0, x.number), listOf(z.baseResponse.status, z.depositSum, z.withdrawSum, z.number))
        assertTrue(z.date, z.date.matches(Regex(DATE)))
        caller.reprintZ()
        serve()
        val zPaper = printed.length
        assertEquals(BaseResponse(Statuses.OK), answer<BaseResponse>())
        assertTrue(printed.substring(zPaper), printed.substring(zPaper).contains("(Z-отчет)"))
        caller.moneyOrder(5.0, true)
        serve()
        // After the Z report the shift is closed, so the CKO refuses the money order.
        assertEquals(BaseResponse(Statuses.SKOERROR, "Операция возможна только при открытой смене"), answer<DocResponse>().baseResponse)
    }

    /** A money order on the CKO's closed shift: the CKO's refusal comes back as SKOERROR. */
    @Test
    fun closedShiftRefusesMoneyOrder() {
        // A session is open but no shift, so the money order reaches the CKO on a closed shift.
        session()
        caller.moneyOrder(5.0, true)
        serve()
        // The CKO's own error text is passed to the caller unchanged.
        assertEquals(BaseResponse(Statuses.SKOERROR, "Ошибка СКО (11) - Token error [b] occurred"), answer<DocResponse>().baseResponse)
    }

    /**
     * The intent form answers with a JSON string, which is parsed here into the requested type.
     */
    private inline fun <reified T> json(): T = Gson().fromJson(answer<String>(), T::class.java)

    /** The intent form: the action and its JSON in, the answer's JSON back as the activity result. */
    @Test
    fun intentFormAnswersAsActivityResult() {
        caller.byIntent("version")
        serve()
        assertEquals(BaseResponse(Statuses.OK, "1.0.0_221109"), json<BaseResponse>())
        // The same empty-cashier refusal as the client form gives, here through the intent's JSON.
        caller.byIntent("open", """{"cashier": ""}""")
        serve()
        assertEquals(BaseResponse(Statuses.DATAERROR, "Не указан идентификатор кассира"), json<BaseResponse>())
        caller.byIntent("open", """{"cashier": "Петрова"}""")
        serve()
        enterPin()
        assertEquals(BaseResponse(Statuses.OK), json<BaseResponse>())
        caller.byIntent("openShift")
        serve()
        assertEquals(BaseResponse(Statuses.OK), json<BaseResponse>())
        caller.byIntent("moneyOrder", """{"totalSum": 2.5, "isDeposit": true}""")
        serve()
        assertEquals(BaseResponse(Statuses.OK), json<DocResponse>().baseResponse)

        caller.byIntent("info")
        serve()
        val info = JSONObject(answer<String>())
        // cashIn is the 2.5 deposited.
        assertEquals(listOf(true, 2.5, SkoInfoKeeper.unp), listOf(info.getBoolean("shiftOpened"), info.getDouble("cashIn"), info.getString("unp")))
        caller.byIntent("xReport", """{"noPrint": true}""")
        serve()
        val x = JSONObject(answer<String>())
        assertEquals(2.5, x.getDouble("depositSum"), 0.0)
        assertTrue(x.getString("shiftOpenDate"), x.getString("shiftOpenDate").matches(Regex(DATE)))

        // withCopy makes the check print a copy as well.
        caller.byIntent("check", """{"lines": [{"goods": {"name": "Чай"}, "price": 4.0, "quantity": 1.0}],
            "payments": [{"sum": 4.0, "typeFlag": 1}], "withCopy": true}""")
        serve()
        tap(R.id.close)
        val check = json<CheckResponse>()
        assertEquals(listOf(BaseResponse(Statuses.OK), 4.0), listOf(check.docResponse.baseResponse, check.cashSum))
        // Each heading appears exactly once in all the text printed so far.
        assertEquals(listOf(1, 1), listOf("ПЛАТЕЖНЫЙ ДОКУМЕНТ", "КОПИЯ ЧЕКА").map { Regex(it).findAll(printed).count() })
        caller.byIntent("reprint", """{"chequeNumber": "${check.docResponse.number}"}""")
        serve()
        // A reprint by number answers with that same number.
        assertEquals(check.docResponse.number, json<DocResponse>().number)
        caller.byIntent("rollback", """{"chequeNumber": "${check.docResponse.number}"}""")
        serve()
        assertEquals(BaseResponse(Statuses.OK), json<DocResponse>().baseResponse)

        // Withdrawing the 2.5 leaves the drawer at zero, which the shift close needs.
        caller.byIntent("moneyOrder", """{"totalSum": 2.5, "isDeposit": false}""")
        serve()
        // The answer is taken only so that the next answer() gets the X report.
        answer<String>()
        // the printed X report; its screen also refreshes the Kassa's drawer total, which the Kassa
        // checks before it closes the shift (the withdrawal's own refresh can race its screen's start)
        caller.byIntent("xReport", """{"noPrint": false}""")
        serve()
        assertEquals(2.5, JSONObject(answer<String>()).getDouble("withdrawSum"), 0.0)
        caller.byIntent("closeShift")
        serve()
        val z = JSONObject(answer<String>())
        // rollbackSum 4.0 is the annulled tea check.
        assertEquals(listOf(0, 4.0), listOf(z.getJSONObject("baseResponse").getInt("status"), z.getDouble("rollbackSum")))
        caller.byIntent("reprintZ")
        serve()
        assertEquals(BaseResponse(Statuses.OK), json<DocResponse>().baseResponse)
    }

    companion object {
        /** The date form of the SDK's answers. */
        const val DATE = """\d{4}\.\d\d\.\d\d \d\d:\d\d:\d\d"""
    }
}
