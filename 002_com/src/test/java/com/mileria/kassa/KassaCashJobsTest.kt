/*
 * Runs the Kassa's cash-drawer screens against the CKO: deposits and withdrawals, the X report,
 * the control tape to printer and PDF, and the reports by period from the server. Each test opens
 * a shift with a starting deposit and works through the real buttons and dialogs. It then checks
 * the printed text, the CKO's info counters and the labels on screen. The local line helper turns
 * printed lines into strings that can be compared.
 */
package com.mileria.kassa

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.XReport
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.main.MainFragment
import com.mileria.kassa.ui.reports.ReportsFragment
import com.mileria.kassa.ui.sale.SaleFragment
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.pdf.ShadowPdfDocument

/** Cash in and out, the X report, the control tape and the reports by period. */
class KassaCashJobsTest : ShiftJobs() {

    /**
     * Keeps the printed lines that start with label and squeezes each run of spaces to one, so a
     * padded "Сумма      10.00" compares as "Сумма 10.00".
     */
    private fun line(paper: String, label: String) = paper.lines().filter { it.trim().startsWith(label) }.map { it.replace(Regex(" +"), " ").trim() }

    @Test
    fun cashInAndOut() {
        openShift("0")
        tap(R.id.btn_deposit)
        enterSum("InputMoneyDialog", "10.00")
        // The deposit prints at once, and its sum line is the only one starting with Сумма.
        assertEquals(listOf("Сумма 10.00"), line(print(), "Сумма"))
        tap(R.id.btn_withdraw)
        // The withdrawal dialog opens filled in with the drawer's cash, 10.00 after the deposit.
        assertEquals("10.00", dialog("InputMoneyDialog").findViewById<EditText>(R.id.edit_sum).text.toString())
        enterSum("InputMoneyDialog", "4.00")
        val paper = print()
        assertTrue(paper, paper.contains("операции изъятия"))
        // Drawer cash as the CKO counts it: 10 in, 4 out, 6 left.
        assertEquals(6.0, cko("info/pin/2").getDouble("cashIn"), 0.0)
        waitFor("the drawer total") { text(R.id.summ_in_kassa) == "6.00" }
        assertEquals("10.00", text(R.id.summ_vneseniy))
        assertEquals("4.00", text(R.id.summ_izyatiy))
    }

    /** The deposit dialog takes no empty sum; a withdrawal over the drawer is refused by the CKO. */
    @Test
    fun moneySumsRefused() {
        openShift("3.00")
        tap(R.id.btn_deposit)
        val deposit = dialog("InputMoneyDialog")
        deposit.findViewById<EditText>(R.id.edit_sum).setText("")
        // An empty sum disables OK, so an empty deposit cannot be sent.
        assertFalse(deposit.findViewById<android.view.View>(R.id.ok).isEnabled)
        tap(R.id.cancel, deposit)

        tap(R.id.btn_withdraw)
        enterSum("InputMoneyDialog", "50.00")
        // 50.00 is more than the 3.00 in the drawer, and the CKO's error text reaches the Kassa's
        // message.
        assertEquals("Ошибка СКО (16) - Token error [10] occurred", skoMessage())
        assertEquals(3.0, cko("info/pin/2").getDouble("cashIn"), 0.0)
    }

    @Test
    fun xReportShowsTheShiftCheques() {
        openShift("10.00")
        tap(R.id.btn_back)
        waitForScreen<MainFragment>()
        tap(R.id.left_action_button)
        waitForScreen<SaleFragment>()
        // The keys 1, 2, dot, 5 enter 12.5 on the sale pad.
        listOf(R.id.num_1, R.id.num_2, R.id.key_dot, R.id.num_5).forEach { tap(it) }
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        tap(R.id.right_action_button)
        waitForScreen<CloseBillFragment>()
        tap(R.id.close)
        print()
        waitForScreen<MainFragment>()
        tap(R.id.kassa)
        waitForScreen<KassaFragment>()

        tap(R.id.btn_x_report)
        val x = print()
        assertTrue(x, x.contains("Сменный отчет (Х-отчет)"))
        // The sales sum is the 12.50 alone; the opening 10.00 counts as one deposit, not as a
        // sale.
        assertEquals(listOf("Сумма продаж =12.50"), line(x, "Сумма продаж"))
        assertEquals(listOf("Итого сумма продаж =12.50"), line(x, "Итого сумма продаж"))
        assertEquals(listOf("Кол-во внесений 1"), line(x, "Кол-во внесений"))
    }

    /** The money-back pass of the X report takes the refunds of the journal, not its sales. */
    @Test
    fun xReportSubtractsRefunds() {
        openShift("1.00")
        // A journal line template; %s takes the line total.
        val line = """"lines":[{"totalSum":%s,"kassaOrderType":0}]"""
        // The rows are inserted on a worker thread and joined, so both exist before the report is
        // requested.
        thread {
            val dao = MileRiaApplication.instance.database.journalDao()
            dao.insert(JournalItem("7", DocTypes.CHECK, """{"header":{"chequeNumber":"7"},"cashSum":12.5,${line.format("12.5")}}"""))
            dao.insert(JournalItem("8", DocTypes.REFUND, """{"header":{"chequeNumber":"8"},"cashSum":5.0,${line.format("5.0")}}"""))
        }.join()
        tap(R.id.btn_x_report)
        waitFor("the X report job") { shadowOf(activity.application).peekNextStartedService() != null }
        // The report data is read from the recorded service start before the job runs: 12.5 cash
        // sold minus the 5.0 refund gives 7.5.
        val counter = shadowOf(activity.application).peekNextStartedService().getParcelableExtra<XReport>(PrintService.DATA)!!.counters[0]
        assertEquals("5.0", counter.moneyBackCashSum)
        assertEquals("7.5", counter.productCashSum)
        // Runs the report job that was only looked at above.
        print()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowPdfDocument::class])
    fun controlTapeToPrinterAndPdf() {
        openShift("7.00")
        tap(R.id.btn_tape)
        // OK on the question prints the tape; cancel, further down, asks for a PDF instead.
        tap(R.id.ok, dialog("question_dialog"))
        val tape = print()
        assertTrue(tape, tape.contains("Контрольная лента") && tape.contains("операции внесения"))
        assertEquals(listOf("Сумма 7.00"), line(tape, "Сумма"))

        // The old PDF is deleted first, so any content found afterwards comes from the new job.
        val pdf = MileRiaApplication.pdfFile().apply { delete() }
        tap(R.id.btn_tape)
        tap(R.id.cancel, dialog("question_dialog"))
        waitFor("the tape job") { shadowOf(activity.application).peekNextStartedService() != null }
        // Robolectric only records the service start, so the tape job is run here.
        runPrintJobs()
        waitFor("the PDF") { pdf.length() > 0 }
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        waitFor("the PDF viewer") { shadowOf(activity).peekNextStartedActivity() != null }
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // The viewer's content URI must serve the same bytes as the file on disk.
        assertArrayEquals(pdf.readBytes(), activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun reportsByPeriod() {
        fetchCrls()
        openShift("10.00")
        ckoLoop("createSender")
        tap(R.id.btn_reports)
        waitForScreen<ReportsFragment>()
        tap(R.id.btn_orders)
        tap(R.id.ok, dialog("PeriodDialog"))
        val journal = dialog("ReportJournalDialog")
        // The period query reaches the fiscal server as POST /cashdoc/, and its answer fills the
        // list with one row.
        assertTrue(server.requests.contains("POST /cashdoc/ 200"))
        assertTrue(text(R.id.lbl_title, journal).startsWith("Кассовые ордера за период"))
        assertEquals(1, journal.findViewById<RecyclerView>(R.id.list_item).adapter!!.itemCount)
    }
}
