/*
 * Turns print requests that arrive as intents into printed receipts, cash-order slips, X and Z
 * shift reports and the control tape, then broadcasts the outcome. onHandleIntent reads the action
 * and its parcelable payload, checks the shared companion printer with checkPrinter, prepares it
 * and calls the matching print method; the response from printPage then goes into a result intent.
 * That intent is passed to saveAnswerInBackground before it is broadcast. All print methods draw
 * on the one static printer field and build documents from shared pieces: title, document name,
 * header, sums and footer. PDF actions swap that field for DriverPDF instances, and setPrinter
 * reinstalls the configured driver afterwards.
 */
package com.mileria.kassa.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.ReportCounter
import com.mileria.kassa.data.TapeData
import com.mileria.kassa.data.XReport
import com.mileria.kassa.data.ZReport
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.MoneyOrder
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.helper.FontHelper
import com.mileria.kassa.printer.DriverBaby280
import com.mileria.kassa.printer.DriverNextGo
import com.mileria.kassa.printer.DriverPDF
import com.mileria.kassa.printer.DriverSunmiP2
import com.mileria.kassa.printer.DriverUBXi9100
import com.mileria.kassa.printer.PrintableDevice
import com.mileria.kassa.printer.PrintableDevice.PrinterResponse
import com.mileria.kassa.printer.PrinterType
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * As an IntentService it handles requests one at a time on a worker thread, so the runBlocking
 * calls below block only that thread and not the main one.
 */
class PrintService : IntentService("TitanPrintService") {

    /**
     * This is a getter, so FontHelper.defaultFontFile is read again on each use rather than
     * captured once when the service is created.
     */
    private val defaultFont get() = FontHelper.defaultFontFile

    override fun onHandleIntent(intent: Intent?) {

        // Every reply goes out as a broadcast with this action, so callers need a receiver
        // registered for SERVICE_FILTER_NAME. The request's action is echoed in the ACTION extra
        // so a caller can match a reply to its request.
        val resultIntent = Intent(SERVICE_FILTER_NAME)

        val action = intent?.getStringExtra( ACTION )

        // A null intent or a missing action ends here with an unsupported-command response and the
        // fixed action "unknown_command"; nothing is printed and nothing is saved.
        if (action.isNullOrEmpty()) {
            resultIntent.putExtra( PRINTER_RESULT_VALUE, PrinterResponse("Команда не поддерживается принтером") )
            resultIntent.putExtra( ACTION, "unknown_command" )
            sendBroadcast(resultIntent)
            return
        }

        // Repeat requests skip printing entirely; a broadcast goes out only if a stored answer
        // filled the intent, so the caller may get no reply.
        if (action == REPEAT_ANSWER) {
            // This is a holder passed by reference, so loadAnswerInBackground can report whether
            // it found a stored answer; a plain Boolean parameter could not carry that back.
            var hasAnswer = Ref.BooleanRef()
            runBlocking {
                loadAnswerInBackground(resultIntent, hasAnswer)
            }
            if(hasAnswer.element) sendBroadcast(resultIntent)
            return
        }

        resultIntent.putExtra( ACTION, action )
        var hasPdfPrinter = false

        // These four actions never use the configured device. The shared printer is replaced by a
        // PDF driver here, and hasPdfPrinter makes the end of the method reinstall the configured
        // driver through setPrinter.
        if (action in listOf( PRINT_PRODUCT_CHECK_PDF, PRINT_CHECK_PDF, PRINT_FAKE, PRINT_CONTROL_TAPE_PDF ) ) {
            hasPdfPrinter = true
            printer = DriverPDF()
        }

        // If the check fails, its error becomes the result and prepare is skipped. The branches
        // below still read and echo the payload, but they print nothing, and the final printPage
        // is skipped too, so the caller receives the check error.
        var res = checkPrinter()
        if ( res.hasError ) {
            resultIntent.putExtra( PRINTER_RESULT_VALUE, res )
        }
        else {
            printer!!.prepare()
        }

        // Holds the JSON of the payload for the stored answer; stays "{}" for actions that carry no
        // serializable data, such as PRINT_FAKE.
        var dataString = Ref.ObjectRef<String>()
        dataString.element = "{}"

        val gson = Gson()

        // Each branch reads the payload as the type its action implies. If the payload is missing,
        // gson.toJson(null) stores "null" as the JSON, and the !! on the data throws only when
        // printing is attempted.
        when (action) {
            // Nothing is drawn for this action; the payload is only echoed back. If the check
            // passed, the prepared PDF page still goes through printPage below.
            PRINT_FAKE -> {
                val data: Parcelable? = intent!!.getParcelableExtra( DATA )
                resultIntent.putExtra(DATA, data)
            }
            PRINT_CHECK -> {
                val data: CloseCheckData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    // The original fiscal receipt prints the configured header and footer texts;
                    // the copy branch below passes neither and gets the copy title instead.
                    printCheck( data?.fiscalCheck!!, false, false, data.header, data.footer )
                }
            }
            PRINT_CHECK_COPY -> {
                val data: CloseCheckData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    printCheck( data?.fiscalCheck!!, false, true )
                }
            }
            PRINT_PRODUCT_CHECK -> {
                val data: CloseCheckData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    printCheck( data?.productCheck!!, true, false, data.header, data.footer )
                }
            }
            PRINT_PRODUCT_CHECK_COURIER -> {
                val data: CloseCheckData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    // The courier variant prints the product check with the copy flag set, which
                    // gives it the copy title and the customer-signature line instead of the
                    // seller's.
                    printCheck( data?.productCheck!!, true, true )
                }
            }
            PRINT_CHECK_PDF -> {
                val data: CloseCheckData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    // The first pass only measures. The page height it reaches is read back, a
                    // fresh DriverPDF is prepared with that height and the same receipt is drawn
                    // again, so the second driver is the one whose printPage result is returned.
                    printCheck( data?.fiscalCheck!!, false, false, data.header, data.footer )
                    val pageHeight = printer!!.getPageHeight()
                    printer = DriverPDF()
                    printer!!.prepare( pageHeight )
                    printCheck( data.fiscalCheck!!, false, false, data.header, data.footer )
                }
            }
            PRINT_PRODUCT_CHECK_PDF -> {
                val data: CloseCheckData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    // This uses the same two-pass sizing as the fiscal PDF branch, applied to the
                    // product check.
                    printCheck( data?.productCheck!!, true, false, data.header, data.footer )
                    val pageHeight = printer!!.getPageHeight()
                    printer = DriverPDF()
                    printer!!.prepare( pageHeight )
                    printCheck( data.productCheck!!, true, false, data.header, data.footer )
                }
            }
            PRINT_MONEY_ORDER -> {
                val data: MoneyOrder? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    printMoneyOrder( data!! )
                }
            }
            PRINT_XREPORT -> {
                val data: XReport? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    printXReport( data!! )
                }
            }
            PRINT_ZREPORT -> {
                val data: ZReport? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    printZReport( data!! )
                }
            }
            PRINT_ROLLBACK -> {
                val data: Rollback? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    printRollback( data!! )
                }
            }
            PRINT_CONTROL_TAPE -> {
                val data: TapeData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    // Unlike the other branches, the tape's own result replaces res, because
                    // printControlTape may flush pages itself and stop on a printer error. An
                    // error here also skips the final printPage.
                    res = printControlTape( data?.journal!!, data.report );
                    if ( res.hasError )  resultIntent.putExtra( PRINTER_RESULT_VALUE, res )
                }
            }
            PRINT_CONTROL_TAPE_PDF -> {
                val data: TapeData? = intent!!.getParcelableExtra(DATA)
                dataString.element = gson.toJson(data)
                resultIntent.putExtra(DATA, data)
                if ( !res.hasError ) {
                    // With isPDF true no intermediate flushes happen, so the whole tape goes onto
                    // one page, which is measured and then drawn again like the receipt PDF
                    // branches.
                    printControlTape( data?.journal!!, data.report, true );
                    val pageHeight = printer!!.getPageHeight()
                    printer = DriverPDF()
                    printer!!.prepare( pageHeight )
                    printControlTape( data.journal, data.report, true )
                }
            }
        }

        // printPage outputs what was queued, and its response becomes the result; after an earlier
        // failure, the error response set above stays in place instead.
        if ( !res.hasError ) resultIntent.putExtra( PRINTER_RESULT_VALUE,  printer!!.printPage() )

        // This reinstalls the driver chosen in settings after a PDF action replaced it, whether or
        // not the PDF printing succeeded.
        if(hasPdfPrinter) setPrinter()

        // The call finishes before the broadcast and blocks this worker thread meanwhile; it
        // receives the action, the finished result intent and the payload JSON.
        runBlocking { saveAnswerInBackground( action!!, resultIntent,  dataString ) }

        sendBroadcast(resultIntent)
    }

    /**
     * Prints the Z-report: shift open and close times, document counts and counters, then a footer
     * with the report uid, the print time and a QR code. With no counters, one ReportCounter built
     * with its defaults is printed, so the counter block always appears.
     */
    fun printZReport( report: ZReport ) {
        val printer = PrintService.printer!!
        printTitle()

        printDocumentName( listOf( "Суточныи\u0306 (сменныи\u0306) отчет (Z-отчет)", "Номер смены ${report.number}" ) )
        printDocumentHeader( settingsKeeper.cashierName )

        printer.printReportLine( "Открыта", report.shiftOpenDate, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printReportLine( "Закрыта", report.shiftCloseDate, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printReportLine( "Кол-во документов", report.salesCount, defaultFont )
        printer.printReportLine( "Первый документ", report.firstSaleNumber, defaultFont )
        printer.printReportLine( "Последний документ", report.lastSaleNumber, defaultFont )

        printer.printSymbolLine( '-', defaultFont )

        if (report.counters.isEmpty()) printReportCounter( ReportCounter() )
        else report.counters.forEach { printReportCounter(it) }

        // Formats the current time as two-digit day, month, hours, minutes and seconds with a
        // four-digit year. This is the moment of printing, not the shift close time.
        val time = Calendar.getInstance().time.run {  String.format( "%1\$td.%1\$tm.%1\$tY %1\$tH:%1\$tM:%1\$tS", this ) }
        printDocumentFooter( report.uid, time,  true)
    }
    /**
     * Unlike the Z-report, the X-report has no close time and passes an empty uid to the footer.
     */
    fun printXReport( report: XReport) {
        val printer = PrintService.printer!!
        printTitle()

        printDocumentName( listOf( "Сменный отчет (Х-отчет)", "Номер смены ${report.number}" ) )
        printDocumentHeader( settingsKeeper.cashierName )

        printer.printReportLine( "Открыта", report.shiftOpenDate, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printReportLine( "Кол-во документов", report.salesCount, defaultFont )
        printer.printReportLine( "Первый документ", report.firstSaleNumber, defaultFont )
        printer.printReportLine( "Последний документ", report.lastSaleNumber, defaultFont )

        printer.printSymbolLine( '-', defaultFont )

        if (report.counters.isEmpty()) printReportCounter( ReportCounter() )
        else report.counters.forEach { printReportCounter(it) }

        val time = Calendar.getInstance().time.run {  String.format( "%1\$td.%1\$tm.%1\$tY %1\$tH:%1\$tM:%1\$tS", this ) }
        printDocumentFooter( "", time )
    }
    /**
     * Reprints every journal document of the shift in short form, with fullVersion false: no
     * title, logo, header or footer texts, change line or QR code. Only items with a REPORT type
     * end up printing nothing. It returns an error response only when an intermediate flush fails;
     * otherwise it returns an empty PrinterResponse.
     */
    fun printControlTape( journal: ArrayList<JournalItem>, report: XReport, isPDF: Boolean = false ): PrinterResponse {
        val printer = PrintService.printer!!
        printTitle()
        val gson = Gson()
        printDocumentName( listOf( "Контрольная лента", "Номер смены ${report.number}" ) )
        printer.printReportLine( "Открыта", report.shiftOpenDate, defaultFont, PrintableDevice.FontSize.SMALL )
        journal.forEach {
            when( it.type ) {
                DocTypes.MONEY_ORDER.ordinal -> printMoneyOrder( gson.fromJson(it.decodeDocument(), MoneyOrder::class.java), false )
                DocTypes.CHECK.ordinal, DocTypes.REFUND.ordinal -> printCheck( gson.fromJson(it.decodeDocument(), Check::class.java), isProductCheck =  false, isCheckCopy = false, fullVersion = false )
                DocTypes.ROLLBACK.ordinal -> printRollback( gson.fromJson(it.decodeDocument(), Rollback::class.java), false)
                // return@forEach leaves only this item, so report entries print nothing and also
                // skip the flush check below.
                DocTypes.REPORT.ordinal -> return@forEach
            }
            // On a physical printer the tape is sent in chunks: once the queued page height passes
            // 1000, print() sends it, and a failed send ends the tape at once with that error. PDF
            // output keeps everything on one page so it can be measured and redrawn.
            if ( !isPDF && printer.getPageHeight() > 1000  ) {
                val printerResult = printer.print()
                if (printerResult.hasError) return printerResult
            }
        }
        printer.printSymbolLine( '*', defaultFont )
        printer.printCentralText( "Вывод контрольной ленты завершен", defaultFont )
        printer.printCentralText( String.format( "%1\$td.%1\$tm.%1\$tY %1\$tH:%1\$tM:%1\$tS", Calendar.getInstance().time ), defaultFont )
        return PrinterResponse()
    }
    /**
     * Prints a sale-cancellation document. fullVersion false, as used for the control tape, drops
     * the title and the QR code.
     */
    fun printRollback(doc: Rollback, fullVersion: Boolean = true) {
        val printer = PrintService.printer!!
        if ( fullVersion ) printTitle()
        printDocumentName( listOf( "Документ аннулирования регистрации продажи", "Не является платежным документом" ) )
        printDocumentHeader( doc.header.cashier, doc.header.chequeNumber )
        // The number of the cancelled receipt is printed in bold at normal size.
        printer.printReportLine( "Номер отм. чека", doc.checkNumber, defaultFont, PrintableDevice.FontSize.NORMAL, true )

        printSumBold( "ИТОГ", doc.header.totalSum )
        // Payment lines appear only for non-zero parts, so a rollback paid only in cash shows ИТОГ
        // and Наличными alone.
        if ( doc.cashlessSum != 0.0 ) printSum( "  Картой", doc.cashlessSum )
        if ( doc.otherSum != 0.0 ) printSum( "  Сертификаты", doc.otherSum )
        if ( doc.cashSum != 0.0 ) printSum( "  Наличными", doc.cashSum )

        printDocumentFooter( doc.header.uid, doc.header.date, fullVersion )
    }
    fun printMoneyOrder(doc: MoneyOrder, fullVersion: Boolean = true) {
        if ( fullVersion ) printTitle()
        // isDeposit chooses between deposit and withdrawal wording in the title. The slip carries
        // only the total sum.
        printDocumentName( listOf( "Документ регистрации операции ${if ( doc.isDeposit ) "внесения" else "изъятия" }", "Не является платежным документом" ) )
        printDocumentHeader( doc.header.cashier, doc.header.chequeNumber )

        printSumBold( "Сумма", doc.header.totalSum )

        printDocumentFooter( doc.header.uid, doc.header.date, fullVersion )
    }

    /**
     * Lays out one receipt: optional logo, title and header text, item lines with their discounts,
     * totals and payments, footer text and the uid footer. fullVersion false, as used for the
     * control tape, drops the logo, title, header and footer texts, change line and QR code.
     */
    fun printCheck(doc: com.mileria.kassa.data.models.Check, isProductCheck: Boolean, isCheckCopy: Boolean, header: String = "", footer: String = "", fullVersion: Boolean = true) {
        val printer = PrintService.printer!!
        if (fullVersion) {
            // The logo is optional and read from a fixed path. Any failure while loading or
            // printing it is only logged with printStackTrace, and the receipt continues without
            // it.
            if (File( "/mnt/sdcard/titanMobile/logo.bmp" ).exists() )   {
                try {
                    val bitmap = MediaStore.Images.Media.getBitmap(
                        MileRiaApplication.application.getContentResolver(),
                        Uri.parse("file:///mnt/sdcard/titanMobile/logo.bmp")
                    )
                    printer.printImage( bitmap )
                } catch (e: Exception) {
                   e.printStackTrace()
                }
            }
            printTitle()

            // Header text is printed only on originals. Each newline-separated piece is centred on
            // its own line under a star rule.
            if ( !isCheckCopy ) {
                if (header.isNotEmpty()) {
                    printer.printSymbolLine( '*', defaultFont )
                    header.split("\n").forEach {
                        printer.printCentralText(it, defaultFont)
                    }
                }
            }
        }

        if (isProductCheck) {
            if (isCheckCopy) printDocumentName( listOf( "Копия товарного чека", "Не является платежным документом", "ОНЛАЙН" ) )
            else printDocumentName( listOf( "Товарный чек", "Не является платежным документом", "ОНЛАЙН" ) )
        }
        else {
            // On fiscal checks the refund title takes precedence over the copy flag, so a copy of
            // a refund still prints the refund title.
            if (doc.isRefund) printDocumentName( listOf( "Документ возврата денежных средств", "Не является платежным документом" ) )
            else printDocumentName( listOf( if (isCheckCopy) "КОПИЯ ЧЕКА" else "ПЛАТЕЖНЫЙ ДОКУМЕНТ", "Чек продажи" ) )
        }

        printDocumentHeader( doc.header.cashier, doc.header.chequeNumber )

        // lineNumber numbers items from 1. discountsLinesSum accumulates the line discounts and is
        // rounded to two places at each step.
        var lineNumber = 0
        var discountsLinesSum = 0.0

        doc.lines.forEach {
            lineNumber++

            printer.printText("$lineNumber. ${it.productName.replace("№","#")}", defaultFont)
            // Shows the amount before the line discount. With totalSum 9.00 and discountSum 1.00
            // it prints 10.00, and the discount line below prints -1.00. Half-even rounding to two
            // places removes double noise such as 0.30000000000000004 becoming 0.30.
            val totalSum = BigDecimal(it.totalSum + it.discountSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()

            // A line with quantity 1 prints only its amount unless allwaysPrintQuantity is set;
            // otherwise it prints price x quantity, such as "2.50 x 3.000" with 7.50 when there is
            // no discount.
            if ( it.quantity == 1.0 && !settingsKeeper.allwaysPrintQuantity)
                printSum( " ", totalSum )
            else printSum("${String.format("%.2f", it.price)} x ${String.format("%.3f", it.quantity)}",  totalSum)

            if ( it.discountSum != 0.0 ) {
                discountsLinesSum = BigDecimal(discountsLinesSum + it.discountSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                // "-%.2f" turns 1.0 into -1.00 and -1.0 into --1.00, which replace reduces to
                // -1.00, so the discount prints with a single minus whatever sign is stored. A
                // null or empty label falls back to СКИДКА.
                printer.printReportLine(if ( it.discountLabel.isNullOrEmpty()) "СКИДКА" else it.discountLabel, String.format("-%.2f", it.discountSum).replace("--", "-"), defaultFont)
            }
        }
        printer.printSymbolLine( '-', defaultFont )
        // The receipt-level discount is what the total discount leaves after line discounts. A
        // total of 3.00 with line discounts of 1.00 prints 2.00 as the extra discount; zero means
        // the whole discount sat on lines, and that line is omitted.
        val checkDiscount = BigDecimal( doc.totalDiscountSum - discountsLinesSum ).setScale(2, RoundingMode.HALF_EVEN).toDouble()

        if ( doc.totalDiscountSum != 0.0 ) {
            // This is the total before discount: 47.00 payable plus a 3.00 discount prints Всего
            // 50.00.
            printSum("Всего", BigDecimal(doc.totalDiscountSum + doc.header.totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble())
        }
        if ( checkDiscount != 0.0 ) {
            printer.printReportLine(   if ( doc.discountLabel.isEmpty()) "Доп. скидка" else doc.discountLabel,  String.format("-%.2f", checkDiscount).replace("--", "-"), defaultFont)
        }
        if ( doc.totalDiscountSum != 0.0 ) {
            printer.printReportLine("Всего скидка",  String.format("-%.2f", doc.totalDiscountSum).replace("--", "-"), defaultFont)
        }

        printSumBold( "ИТОГ", doc.header.totalSum )

        if ( !isProductCheck ) {
            if ( doc.cashlessSum != 0.0 ) printSum( "  Картой", doc.cashlessSum )
            if ( doc.otherSum != 0.0 ) printSum( "  Сертификаты", doc.otherSum )
            if ( doc.cashSum != 0.0 ) {
                // On a full receipt the cash line shows what the customer handed over: cashSum
                // 47.00 plus sdacha 3.00 prints 50.00, followed by change 3.00 in bold. On the
                // tape only 47.00 is printed, with no change line.
                printSum( "  Наличными", if (fullVersion ) BigDecimal(doc.cashSum + doc.sdacha).setScale(2, RoundingMode.HALF_EVEN).toDouble() else doc.cashSum )
                if ( fullVersion && doc.sdacha != 0.0 ) printSumBold( "СДАЧА", doc.sdacha )
            }
        }
        else {
            // Product checks always print the remotely paid sum, even when it is zero, followed by
            // two correction lines with blank values to fill in.
            printSum("Оплачено удаленно", doc.onlineSum)
            printer.printReportLine("Сумма коррекции", " ", defaultFont)
            printer.printReportLine("Итого с коррекцией", " ", defaultFont)
        }

        // Footer text is printed only on full originals; an empty footer falls back to the default
        // thank-you line, framed by star rules.
        if (fullVersion && !isCheckCopy) {
            printer.printSymbolLine('*', defaultFont)
            if (footer.isNotEmpty()){
                footer.split("\n").forEach {
                    printer.printCentralText(it, defaultFont)
                }
            }
            else printer.printCentralText( "Спасибо за покупку!", defaultFont )
            printer.printSymbolLine( '*', defaultFont )
        }
        printDocumentFooter( doc.header.uid, doc.header.date, fullVersion )

        // The signature block comes after the footer: copies ask for the customer's signature and
        // originals for the seller's, padded with blank lines.
        if ( isProductCheck ) {
            printer.printReportLine( " ", " ", defaultFont )
            if (isCheckCopy) printer.printReportLine( "Подпись покупателя", " ", defaultFont )
            else printer.printReportLine( "Подпись продавца", " ", defaultFont )
            printer.printReportLine( " ", " ", defaultFont )
        }
    }

    /**
     * The first line is the fixed application title in bold, followed by the organisation name
     * from SkoInfoKeeper.
     */
    private fun printTitle() {
        printer!!.printCentralText( "Titan POS Mobile 1.0.0", defaultFont, PrintableDevice.FontSize.NORMAL, true )
        printer!!.printCentralText( SkoInfoKeeper.orgName , defaultFont )
    }

    /**
     * Registration fields come from SkoInfoKeeper, and the currency is fixed. The document number
     * line appears only when one is passed, so the X and Z reports, which pass none, omit it.
     */
    private fun printDocumentHeader( cashier: String = "", docNumber: String = "" ) {
        val printer = PrintService.printer!!
        printer.printReportLine( "УНП", SkoInfoKeeper.unp, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printReportLine( "Рег. ном.", SkoInfoKeeper.kassaNumber, defaultFont, PrintableDevice.FontSize.SMALL)
        printer.printReportLine( "Сер. ном.", SkoInfoKeeper.deviceSerialNumber, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printReportLine( "Кассир", cashier, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printReportLine( "Валюта", "BYN", defaultFont, PrintableDevice.FontSize.SMALL )
        if ( docNumber.isNotEmpty() ) printer.printReportLine( "Номер док.", docNumber, defaultFont, PrintableDevice.FontSize.SMALL )
    }
    /**
     * Each document name starts with a star rule, followed by its lines centred one by one.
     */
    private fun printDocumentName( lines: List<String> ) {
        val printer = PrintService.printer!!
        printer.printSymbolLine( '*', defaultFont )
       lines.forEach { printer.printCentralText( it, defaultFont ) }
    }
    /**
     * A blank line, then the uid and time in small print; the QR code of the uid is added only in
     * the full version, so tape entries go without it.
     */
    private fun printDocumentFooter( uid: String, time: String, fullVersion: Boolean = true ) {
        val printer = PrintService.printer!!
        printer.printText( " ", defaultFont )
        printer.printCentralText( uid, defaultFont, PrintableDevice.FontSize.SMALL )
        printer.printCentralText( time, defaultFont, PrintableDevice.FontSize.SMALL )
        if ( fullVersion ) printer.printQRCode( uid )
    }

    /**
     * Amounts are formatted with two decimals, so 47.0 prints as 47.00. This bold variant is used
     * for totals and change.
     */
    private fun printSumBold( title: String, sum: Double ) {
        printer!!.printReportLine( title, String.format( "%.2f", sum ), defaultFont, PrintableDevice.FontSize.NORMAL, true )
    }

    private fun printSum( title: String, sum: Double ) {
        printer!!.printReportLine( title, String.format( "%.2f", sum ), defaultFont )
    }

    private fun printReportCounter( counter: ReportCounter ) {
        val printer = PrintService.printer!!
        printer.printReportLine("Сумма продаж", "=${String.format("%.2f", counter.saleSum.toDoubleIgnoreComa())}", defaultFont)
        printer.printReportLine(" Безналичными", "=${String.format("%.2f", counter.saleCashlessSum.toDoubleIgnoreComa())}", defaultFont)
        printer.printReportLine(" Наличными", "=${String.format("%.2f", counter.saleCashSum.toDoubleIgnoreComa())}", defaultFont)

        printer.printReportLine("Кол-во возвратов ", "${counter.moneyBackCount.toInt()}", defaultFont)
        printer.printReportLine(" Сумма ", "=${String.format("%.2f", counter.moneyBackSum.toDoubleIgnoreComa())}", defaultFont)
        printer.printReportLine("  Безналичными", "=${String.format("%.2f", counter.moneyBackCashlessSum.toDoubleIgnoreComa())}", defaultFont)
        printer.printReportLine("  Наличными", "=${String.format("%.2f", counter.moneyBackCashSum.toDoubleIgnoreComa())}", defaultFont)

        printer.printReportLine("Кол-во внесений", "${counter.depositCount.toInt()}", defaultFont)
        printer.printReportLine(" Сумма ", "=${String.format("%.2f", counter.depositSum.toDoubleIgnoreComa())}", defaultFont)

        printer.printReportLine("Кол-во изъятий", "${counter.withdrawCount.toInt()}", defaultFont)
        printer.printReportLine(" Сумма ", "=${String.format("%.2f", counter.withdrawSum.toDoubleIgnoreComa())}", defaultFont)

        printer.printReportLine("Кол-во аннулирований", "${counter.rollbackCount.toInt()}", defaultFont)
        printer.printReportLine(" Сумма ", "=${String.format("%.2f", counter.rollbackSum.toDoubleIgnoreComa())}", defaultFont)
        printer.printReportLine("  Безналичными", "=${String.format("%.2f", counter.rollbackCashlessSum.toDoubleIgnoreComa())}", defaultFont)
        printer.printReportLine("  Наличными", "=${String.format("%.2f", counter.rollbackCashSum.toDoubleIgnoreComa())}", defaultFont)

        printer.printReportLine("Кол-во отмен", "${counter.cancelCount.toInt()}", defaultFont)
        printer.printReportLine(" Сумма", "=${String.format("%.2f", counter.cancelSum.toDoubleIgnoreComa())}", defaultFont)

        printer.printReportLine("Кол-во коррекций", "${counter.correctionCount.toInt()}", defaultFont)
        printer.printReportLine(" Сумма ", "=${String.format("%.2f", counter.correctionSum.toDoubleIgnoreComa())}", defaultFont)

        // Net sales are sales minus refunds minus rollbacks: 100.00 - 10.00 - 5.00 prints =85.00,
        // rounded half-even to two places.
        printer.printReportLine("Итого сумма продаж",  "=${String.format("%.2f", BigDecimal( counter.saleSum.toDoubleIgnoreComa() - counter.moneyBackSum.toDoubleIgnoreComa() - counter.rollbackSum.toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble())}", defaultFont)
        // Each payment total adds its product and service parts, so cash of 30.00 plus 20.00
        // prints =50.00; card and certificate totals work the same way.
        printer.printReportLine(" Наличными", "=${String.format("%.2f", BigDecimal( counter.productCashSum.toDoubleIgnoreComa() + counter.serviceCashSum.toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble())}", defaultFont)
        printer.printReportLine(" Картой", "=${String.format("%.2f", BigDecimal(counter.productCashlessSum.toDoubleIgnoreComa() + counter.serviceCashlessSum.toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble())}", defaultFont)
        printer.printReportLine(" Сертификаты", "=${String.format("%.2f", BigDecimal(counter.productOtherSum.toDoubleIgnoreComa() + counter.serviceOtherSum.toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble())}", defaultFont)

        // The split into goods and services is printed only when enableKassaOrderType is on; the
        // combined totals above are printed in every case.
        if ( settingsKeeper.enableKassaOrderType ) {
            printer.printReportLine("По типам номенклатуры", " ", defaultFont)
            printer.printReportLine(" Товары", " ", defaultFont)
            printer.printReportLine("  Наличными", "=${String.format("%.2f", counter.productCashSum.toDoubleIgnoreComa() )}", defaultFont)
            printer.printReportLine("  Картой", "=${String.format("%.2f", counter.productCashlessSum.toDoubleIgnoreComa())}", defaultFont)
            printer.printReportLine("  Сертификаты", "=${String.format("%.2f", counter.productOtherSum.toDoubleIgnoreComa())}", defaultFont)
            printer.printReportLine(" Услуги", " ", defaultFont)
            printer.printReportLine("  Наличными", "=${String.format("%.2f", counter.serviceCashSum.toDoubleIgnoreComa() )}", defaultFont)
            printer.printReportLine("  Картой", "=${String.format("%.2f", counter.serviceCashlessSum.toDoubleIgnoreComa())}", defaultFont)
            printer.printReportLine("  Сертификаты", "=${String.format("%.2f", counter.serviceOtherSum.toDoubleIgnoreComa())}", defaultFont)
        }
    }

    /**
     * Holds state shared by every request: the current driver, the settings instance and the
     * context that some drivers need.
     */
    companion object {

        /**
         * Команды для управления службой печати.
         *
         * @property [SERVICE_FILTER_NAME] Имя интент-фильтра.
         * @property [PRINTER_RESULT_VALUE] Результат печати.
         * @property [DATA] Данные для печати.
         * @property [ACTION] Действие.
         * @property [PRINT_CHECK] Печать чека.
         * @property [PRINT_CHECK_COPY] Печать копии чека.
         * @property [PRINT_CHECK_PDF] Печать чека в PDF.
         * @property [PRINT_PRODUCT_CHECK] Печать товарного чека.
         * @property [PRINT_PRODUCT_CHECK_COURIER] Печать копии товарного чека.
         * @property [PRINT_PRODUCT_CHECK_PDF] Печать товарного чека в PDF.
         * @property [PRINT_MONEY_ORDER] Печать кассового ордера.
         * @property [PRINT_FAKE] Фиктивная печать.
         * @property [PRINT_XREPORT] Печать Х-отчета.
         * @property [PRINT_ZREPORT] Печать Z-отчета.
         * @property [PRINT_ROLLBACK] Печать аннулирования чека.
         * @property [PRINT_CONTROL_TAPE] Печать контрольной ленты.
         * @property [PRINT_CONTROL_TAPE_PDF] Печать контрольной ленты в PDF.
         * @property [REPEAT_ANSWER] Запрос повтора последнего ответа.
         */
        const val SERVICE_FILTER_NAME     = "titan_print_service"
        const val PRINTER_RESULT_VALUE    = "printer_result_value"
        const val DATA                    = "data"
        const val ACTION                  = "action"
        const val PRINT_CHECK             = "print_check"
        const val PRINT_CHECK_COPY        = "print_check_copy"
        const val PRINT_CHECK_PDF         = "print_check_pdf"
        const val PRINT_PRODUCT_CHECK     = "product_chek"
        const val PRINT_PRODUCT_CHECK_COURIER = "product_chek_copy"
        const val PRINT_PRODUCT_CHECK_PDF  = "product_chek_pdf"
        const val PRINT_MONEY_ORDER       = "print_money_order"
        const val PRINT_FAKE              = "print_fake"
        const val PRINT_XREPORT           = "print_xreport"
        const val PRINT_ZREPORT           = "print_zreport"
        const val PRINT_ROLLBACK          = "print_rollback"
        const val PRINT_CONTROL_TAPE      = "print_control_tape"
        const val PRINT_CONTROL_TAPE_PDF  = "print_control_tape_pdf"
        const val REPEAT_ANSWER           = "repeat_answer"

        /**
         * This must be assigned before setPrinter builds a driver that takes the context; reading
         * it earlier throws because it is lateinit.
         */
        lateinit var context: Context
        /**
         * This is the single device every print method draws on. It is null until setPrinter picks
         * a driver, or when the settings say UNDEFINED, and PDF actions replace it for the length
         * of one request.
         */
        private var printer: PrintableDevice? = null
        private val settingsKeeper: SettingsKeeper = SettingsKeeper()

        /**
         * Builds a new driver from the current printerType setting each time it is called, so a
         * change of that setting takes effect only after this runs. UNDEFINED leaves null, which
         * checkPrinter then reports as an undefined printer.
         */
        fun setPrinter() {
            printer = when( settingsKeeper.printerType ) {
                PrinterType.UNDEFINED -> null
                PrinterType.BABY280 -> DriverBaby280()
                PrinterType.SUNMI_INT -> DriverSunmiP2( context )
                PrinterType.DORVOVAN_INT -> DriverNextGo( context )
                PrinterType.APOLLO_i9100_INT -> DriverUBXi9100()
            }
        }
        private fun getBatteryLevel(): Int {
            // Уровень заряда батареи не запрашивается
            return 100
        }
        /**
         * Checks run in order: no driver, then not connected, then battery. The first one that
         * fails returns its message, and a PrinterResponse built with no arguments means all
         * checks passed.
         */
        fun checkPrinter(): PrinterResponse {

            if ( printer == null ) return PrinterResponse(  "Принтер не определен! Пожалуйста, выберите принтер в настройках" )
            if ( !printer!!.isConnected() ) return PrinterResponse( "Принтер не подключен! Убедитесь, что принтер включен и с ним установлена связь" )
            // With the level fixed at 100, this fails only when the minimalBatteryLevel setting is
            // 100 or more.
            if ( getBatteryLevel() <= settingsKeeper.minimalBatteryLevel ) {
                return PrinterResponse( "Недостаточно заряда батареи. Пожалуйста, зарядите устройство!" )
            }
            return PrinterResponse()

        }
        /**
         * The safe call means that with no driver set, nothing happens and null is returned.
         */
        fun connectPrinter() = printer?.connectPrinter()
        fun disconnectPrinter() = printer?.disconnectPrinter()
    }
}
