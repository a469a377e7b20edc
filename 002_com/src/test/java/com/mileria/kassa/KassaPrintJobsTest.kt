/*
 * Sends one fixed receipt through PrintService for each printer type and checks what that
 * printer's recorder holds. print registers a receiver for the service's broadcast, starts the
 * service with an action and data, runs the recorded jobs and returns the PrinterResponse. use
 * switches the printer type in settings and reconnects PrintService, so it must come before print
 * for that type to take effect. Tests that skip use print on the default printer, whose output
 * lands in printed.
 */
package com.mileria.kassa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.CheckLine
import com.mileria.kassa.data.models.DocumentHeader
import com.mileria.kassa.printer.PrintableDevice.PrinterResponse
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.printer.baby280.DeviceConnFactoryManager
import com.mileria.kassa.services.PrintService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.baby280.Baby280Printer
import stubs.pdf.ShadowPdfDocument
import stubs.sunmi.SunmiPrinterService

/**
 * Printing a receipt on each printer type, through PrintService as the screens start it, with
 * the printer chosen in the settings; each printer's stand-in records what it printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class KassaPrintJobsTest : BillJobs() {

    /**
     * One line of 12.5 with 7.5 change; the printout is expected to show 20.00 cash handed over
     * for the 12.50 total.
     */
    private val receipt = CloseCheckData(
        Check(DocumentHeader("7", "6D3FF93065C3148A", "13.12.2026 10:00:00", "Кассир", 12.5), false,
            12.5, 0.0, 0.0, 0.0, 7.5, 0.0, "", arrayListOf(CheckLine("", "Товар", 12.5, 1.0, 12.5, 0.0, "", 0))),
        null, false, false)

    /** Starts PrintService with the action and the receipt and waits for the result it broadcasts. */
    private fun print(action: String = PrintService.PRINT_CHECK, data: CloseCheckData = receipt): PrinterResponse {
        // Set by the receiver on the main looper, which waitFor keeps running.
        var result: PrinterResponse? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = intent.getParcelableExtra(PrintService.PRINTER_RESULT_VALUE)
            }
        }
        // The receiver is not exported, so only broadcasts from inside the app reach it.
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(PrintService.SERVICE_FILTER_NAME),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        activity.startService(Intent(activity, PrintService::class.java)
            .putExtra(PrintService.ACTION, action).putExtra(PrintService.DATA, data))
        // Robolectric only records startService, so runPrintJobs runs inside the wait until the
        // broadcast arrives.
        waitFor("the print result") { runPrintJobs(); result != null }
        // Unregistered on every call, so a later print cannot write into an earlier call's result.
        activity.unregisterReceiver(receiver)
        return result!!
    }

    private fun use(type: PrinterType) {
        settings.printerType = type
        // setPrinter picks the printer for the new type, and connectPrinter opens it.
        PrintService.setPrinter()
        PrintService.connectPrinter() // as the bill and operation screens do when they open
        idle()
    }

    private val total = Regex("ИТОГ +12.50")

    @Test
    fun builtInUbx() {
        assertFalse(print().hasError)
        assertTrue(printed, Regex("Номер док. +7\\s+1. Товар[\\s\\S]*ИТОГ +12.50\\s+Наличными +20.00\\s+СДАЧА +7.50").containsMatchIn(printed))
    }

    @Test
    fun discountLabelLongerThanTheLineIsCut() {
        val line = CheckLine("", "Товар", 12.5, 1.0, 11.5, 1.0, "Скидка постоянного покупателя по карте", 0)
        // copy keeps the rest of the receipt and swaps in only a 1.00 discount total and a line
        // whose discount label is wider than the paper.
        assertFalse(print(data = receipt.copy(fiscalCheck = receipt.fiscalCheck!!.copy(totalDiscountSum = 1.0, lines = arrayListOf(line)))).hasError)
        // The label is cut, and the -1.00 stays on the same printed line.
        assertTrue(printed, Regex("Скидка постоянного .*-1.00").containsMatchIn(printed))
    }

    @Test
    fun pdf() {
        // Written pages pile up from test to test, so the list is emptied before counting.
        ShadowPdfDocument.written.clear()
        assertFalse(print(PrintService.PRINT_CHECK_PDF).hasError)
        // ISO-8859-1 maps each byte to one char, so the binary PDF reads as text without loss.
        val pdf = File(activity.cacheDir, "tmp.pdf").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1"))
        // one page, as tall as the receipt measured on the first pass, with the receipt drawn on it
        val page = ShadowPdfDocument.written.single()
        assertTrue("page ${page.width}x${page.height}", page.height > 300)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        // More than 1000 dark pixels show the receipt was drawn, not a blank page.
        assertTrue(pixels.count { android.graphics.Color.red(it) < 128 } > 1000)
        assertEquals("", printed)
        // the PDF job hands the printer back: the next receipt goes to the device again
        assertFalse(print().hasError)
        assertTrue(printed, total.containsMatchIn(printed))
    }

    @Test
    fun deviceSdk() {
        // Points the device printer's output at paper's folder, where the printed image lands as a
        // .pbm file.
        System.setProperty("ddi.printhead.dir", paper.root.path)
        use(PrinterType.DORVOVAN_INT)
        assertFalse(print().hasError)
        val pbm = paper.root.listFiles { _, name -> name.endsWith(".pbm") }!!.single().readBytes()
        // A binary PBM starts with P4 and then the width and height in ASCII, which fit in the
        // first 16 bytes; size[2] is the height in rows.
        val size = String(pbm, 0, 16, Charsets.US_ASCII).split(Regex("\\s+"))
        assertEquals("P4", size[0])
        assertTrue("receipt ${size[1]}x${size[2]}", size[2].toInt() > 400)
    }

    @Test
    fun sunmi() {
        val service = SunmiPrinterService.install(activity.application)
        use(PrinterType.SUNMI_INT)
        assertFalse(print().hasError)
        val lines = service.lines.joinToString("\n")
        // The QR must hold the same value as the second field of the receipt header.
        assertTrue(lines, total.containsMatchIn(lines) && lines.contains("[QR 6D3FF93065C3148A]"))
    }

    @Test
    fun bluetoothBaby280() {
        val printer = Baby280Printer.pair(activity.application, "66:77:88:99:AA:BB")
        // The printer is chosen by the address it was paired under.
        settings.printerMac = "66:77:88:99:AA:BB" // paired in the settings
        use(PrinterType.BABY280)
        // The connection comes up in the background, and printing starts only once the first
        // connection slot reports connState true.
        waitFor("the Bluetooth connection") { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.connState == true }
        assertFalse(print().hasError)
        waitFor("the receipt bytes") { total.containsMatchIn(printer.text()) }
        assertTrue(printer.text().contains("Товар"))
        // Closes the link so the next test starts with no open connection.
        PrintService.disconnectPrinter()
    }

    @Test
    fun printerFaultsStopThePrint() {
        System.setProperty("android.device.PrinterManager.paper", "out")
        // Each fault comes back as the service's errorText.
        assertEquals("Закончилась бумага", print().errorText)
        System.clearProperty("android.device.PrinterManager.paper")
        // A minimum battery level of 100 makes the charge check fail.
        settings.minimalBatteryLevel = 100
        assertEquals("Недостаточно заряда батареи. Пожалуйста, зарядите устройство!", print().errorText)
        // UNDEFINED leaves no printer, which is reported as Принтер не определен.
        settings.printerType = PrinterType.UNDEFINED
        PrintService.setPrinter()
        assertTrue(print().errorText.startsWith("Принтер не определен"))
        // None of the three faults printed anything.
        assertEquals("", printed)
    }
}
