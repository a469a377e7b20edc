/*
 * Drives the Kassa's sales and operations screens end to end and checks each result in three
 * places: the CKO's counters, the journal rows the Kassa stores, and the text the printer
 * recorded. The BillJobs helpers (line, closeScreen, close, operations, journal, counters,
 * printed) do the tapping and reading, and the private helpers here only combine them. Every test
 * opens a shift before selling. Operations on an earlier cheque go through byNumber, and refusals
 * are checked by the toast they show.
 */
package com.mileria.kassa

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.main.MainFragment
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.cashew.CashewServer
import stubs.pdf.ShadowPdfDocument

/**
 * Closing bills, refund, rollback, receipt copy and reprint: on the
 * Kassa's screens, fiscalised by the CKO on the token stand-in, printed on the UBX printer stand-in.
 */
class KassaBillJobsTest : BillJobs() {

    /**
     * One complete sale of a single line at the given price, closed with closeScreen's default
     * arguments.
     */
    private fun sale(price: String) {
        line("Товар", price)
        closeScreen()
        close()
    }

    /**
     * Parses the JSON that the journal stores for a document back into a Check, so tests can
     * compare sums as numbers rather than as text.
     */
    private fun check(item: com.mileria.kassa.db.entity.JournalItem) = Gson().fromJson(item.document, Check::class.java)

    /**
     * Reads only the latest toast, so it passes as soon as that toast matches, whenever it was
     * shown.
     */
    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** Operations, then one of its journal operations for the cheque number typed in its dialog. */
    private fun byNumber(button: Int, number: String) {
        tap(button)
        val input = dialog("InputCheckNumberDialog")
        type(R.id.edit_text, number, input)
        tap(R.id.ok, input)
    }

    @Test
    fun cashSaleWithChange() {
        // A nonzero goods cache size, so the sold line is expected in goodsCashDao afterwards.
        settings.goodsCashSize = 5
        openShift()
        line("Товар", "12.35")
        // 20.00 is handed over for 12.35 due, so the change is 20.00 − 12.35 = 7.65, shown in
        // sdacha.
        val screen = closeScreen(cash = "20.00")
        assertEquals("7.65", text(R.id.sdacha))
        // The first close is refused for lack of cash to pay the change, and the close screen
        // stays open.
        tap(R.id.close)
        toast("В кассе недостаточно средств для выдачи сдачи")
        assertTrue(this.screen is CloseBillFragment)

        cko("deposit/refound/10.0", arrayOf("Кассир")) // cash put in for the change
        close()
        // Only the 12.35 sale counts as cash. The change is not added to it, and nothing goes to
        // cashless.
        assertEquals("12.35" to "0.00", counters().run { getString("saleCashSum") to getString("saleCashlessSum") })
        assertTrue(printed, Regex("ИТОГ +12.35\\s+Наличными +20.00\\s+СДАЧА +7.65").containsMatchIn(printed))
        val item = journal().single()
        assertEquals(DocTypes.CHECK.ordinal, item.type)
        // cashSum holds the price, not the 20.00 handed over; sdacha carries the change.
        check(item).run { assertEquals(listOf(12.35, 7.65, 12.35), listOf(cashSum, sdacha, header.totalSum)) }
        assertEquals(listOf("Товар@:@KassaOrderTypes:0" to "12.35"),
            io { MileRiaApplication.instance.database.goodsCashDao().getAll() }.map { it.name to "%.2f".format(it.price) })
        // After closing, the amount due on the main screen is back to zero.
        assertEquals("0.00", text(R.id.label_k_oplate))
        // the cashier's own sale: no SDK flags, no answer to an SDK caller
        assertFalse(screen.callFromSdk || screen.callByIntent)
        assertTrue(shadowOf(activity.application).broadcastIntents.none { it.action.orEmpty().startsWith("by.calrimex.titansdk") })
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun otherAndMixedPayments() {
        openShift()
        line("Сертификат", "10")
        // 10 due is paid in full by other, which leaves nothing for cash.
        closeScreen(other = "10.00")
        assertEquals("0.00", text(R.id.cash))
        tap(R.id.check_email) // the buyer takes an e-check
        close()
        // The e-check leaves as a chooser, and the SEND intent it wraps sits in EXTRA_INTENT, the
        // way Intent.createChooser packs its target.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // The stream URI is read back through the content resolver, and its first four bytes must
        // be the PDF header.
        assertEquals("%PDF", activity.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }.copyOf(4).decodeToString())
        line("Товар", "15")
        // 15 due with 5 paid by other, so the remaining 10 falls to cash.
        closeScreen(other = "5.00")
        assertEquals("10.00", text(R.id.cash))
        tap(R.id.check_copy) // the buyer wants a copy too
        close()
        // The journal holds the two sales in order as (other, cash): (10, 0), then (5, 10).
        assertEquals(listOf(10.0 to 0.0, 5.0 to 10.0), journal().map { check(it).run { otherSum to cashSum } })
        // the CKO takes "other" as cashless (the Kassa folds it in for CKO 1.12.471 and later)
        assertEquals(listOf("25.00", "10.00", "15.00"), counters().run { listOf("saleSum", "saleCashSum", "saleCashlessSum").map { getString(it) } })
        // The copy must come after the original in the printed text and repeat its other-payment
        // line.
        assertTrue(printed, Regex("Сертификаты +5.00\\s+Наличными +10.00[\\s\\S]*КОПИЯ ЧЕКА[\\s\\S]*Сертификаты +5.00").containsMatchIn(printed))
    }

    @Test
    fun otherIsFoldedForLaterCkoReleases() {
        openShift()
        SkoInfoKeeper.skoVersion = "2.0.0" // a later release whose minor part is lower
        line("Сертификат", "10")
        closeScreen(other = "10.00")
        close()
        // The 10.00 paid by other lands in cashless here as well.
        assertEquals("10.00", counters().getString("saleCashlessSum"))
    }

    @Test
    fun qrPayment() = CashewServer.start().use { cashew ->
        settings.cashewUrl = cashew.url()
        // Registers a POS with the payment server and stores the apiKey and posId it returns in
        // the Kassa settings.
        cashew.registerPos("merchant-key").let {
            settings.cashewApiKey = it.getString("apiKey")
            settings.cashewPosId = it.getString("posId")
        }
        openShift()
        line("Товар", "8")
        closeScreen()
        tap(R.id.button_pay_cashew)
        tap(R.id.ok, dialog("card_payment"))
        val qr = dialog("qrcode")
        // Exactly one order must exist on the server by the time the QR dialog shows.
        val order = cashew.orders.values.single()
        // compareTo ignores scale, so 8 and 8.00 match where equals would not.
        assertEquals(0, order.amount.compareTo(BigDecimal("8.00")))
        val bitmap = (qr.findViewById<ImageView>(R.id.qr_code).drawable as BitmapDrawable).bitmap
        // The shown bitmap's ARGB pixels go to ZXing, and the decoded text must equal the order's
        // payment URI.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertEquals(order.paymentUri(), MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text)

        tap(R.id.ok, qr)
        cashew.pay(order.id) // the buyer pays in the payment app
        // Each check moves the main looper clock on by a second, so the Kassa's polling runs
        // without real waiting.
        waitFor("the QR payment") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // the Kassa polls every 3 s
            text(R.id.card) == "8.00"
        }
        // Once the order is confirmed, the whole 8.00 is on card and cash is 0.00.
        assertEquals("confirmed" to "0.00", order.status to text(R.id.cash))
        close()
        assertEquals("8.00", counters().getString("saleCashlessSum"))
        assertTrue(printed, Regex("Картой +8.00").containsMatchIn(printed))
    }

    @Test
    fun refund() {
        openShift()
        sale("12.50")
        operations()
        // The return button puts the main screen into refund mode, shown by refound_label.
        tap(R.id.return_button)
        waitForScreen<MainFragment>()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.refound_label).visibility)
        line("Товар", "12.50")
        closeScreen()
        // With closeScreen's defaults, the whole 12.50 refund is paid out in cash.
        assertEquals("12.50", text(R.id.cash))
        close()
        assertEquals("1" to "12.50", counters().run { getString("moneyBackCount") to getString("moneyBackSum") })
        // The journal keeps the sale and then the refund, in that order.
        assertEquals(listOf(DocTypes.CHECK.ordinal, DocTypes.REFUND.ordinal), journal().map { it.type })
        assertTrue(printed, printed.contains("Документ возврата"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.refound_label).visibility) // back to sales
        operations()
        byNumber(R.id.cancel_button, journal().last().number) // a refund is no cheque to annul
        toast("Чек не найден!")
    }

    @Test
    fun rollback() {
        openShift()
        sale("12.50")
        // The sale is the only journal row, so its number is the one annulled.
        val number = journal().single().number
        operations()
        byNumber(R.id.cancel_button, number)
        // The rollback document is printed through PrintService, so the print jobs are run inside
        // the wait.
        waitFor("the rollback document") { runPrintJobs(); printed.contains("Документ аннулирования") }
        assertEquals("1" to "12.50", counters().run { getString("rollbackCount") to getString("rollbackSum") })
        val rollback = journal().single { it.type == DocTypes.ROLLBACK.ordinal }
        // The stored rollback JSON points back to the annulled cheque number.
        assertEquals(number, Gson().fromJson(rollback.document, Rollback::class.java).checkNumber)

        byNumber(R.id.cancel_button, number)
        toast("Чек был аннулирован ранее!")
        byNumber(R.id.cancel_button, "77")
        toast("Чек не найден!")
        // Neither the repeated nor the unknown number created another rollback.
        assertEquals("1", counters().getString("rollbackCount"))
    }

    @Test
    fun receiptCopy() {
        openShift()
        sale("12.50")
        val number = journal().single().number
        operations()
        byNumber(R.id.check_copy_button, number)
        waitFor("the copy") { runPrintJobs(); printed.contains("КОПИЯ ЧЕКА") }
        // The copy must show the document number and then the 12.50 total, matched in that order.
        assertTrue(printed, Regex("КОПИЯ ЧЕКА[\\s\\S]*Номер док. +$number[\\s\\S]*ИТОГ +12.50").containsMatchIn(printed))
    }

    @Test
    fun reprintUnprinted() {
        openShift()
        line("Товар", "12.50")
        // With this property set, the printer reports no paper.
        System.setProperty("android.device.PrinterManager.paper", "out")
        closeScreen()
        close()
        toast("Закончилась бумага")
        // Nothing reached the paper.
        assertEquals("", printed)
        val dao = MileRiaApplication.instance.database.unprintedDocumentDao()
        // The failed receipt is kept as one unprinted document with action print_check.
        waitFor("the unprinted document") { io { dao.getDocument() }?.action == "print_check" }

        System.clearProperty("android.device.PrinterManager.paper") // paper put in
        operations()
        tap(R.id.reprint_button)
        waitFor("the reprint") { runPrintJobs(); printed.contains("Чек продажи") }
        // A successful reprint removes the stored document, so the second reprint finds none.
        waitFor("the document printed") { io { dao.getDocument() } == null }
        tap(R.id.reprint_button)
        toast("Нет нераспечатанных документов!")
    }
}
