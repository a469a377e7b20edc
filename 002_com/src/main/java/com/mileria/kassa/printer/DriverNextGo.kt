/*
 * Prints through the Printer service from the APIProxy device engine, which collects text, QR
 * codes and images and prints them as one job. prepare must come before any print method, because
 * it assigns the lateinit printer and initialises it. Each print call then appends content with a
 * typeface loaded from the given font path, remembering that path for later spacer lines.
 * printPage checks the status, starts the job and waits for the listener callback, turning status
 * codes into a PrinterResponse. Connection handling is left to PrintableDevice's defaults, and
 * page height is always reported as 0.
 */
package com.mileria.kassa.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface

import com.dorvovan.oaf.apiv3.APIProxy
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum
import com.dorvovan.oaf.apiv3.device.printer.GrayLevelEnum
import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener
import com.dorvovan.oaf.apiv3.device.printer.Printer

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class DriverNextGo: PrintableDevice {

    lateinit var printer: Printer
    val context: Context
    /**
     * Font path from the last print call; printPage and printQRCode reuse it for their blank
     * spacer line.
     */
    private var font: String = ""

    constructor(context: Context){
        this.context = context
    }

    /**
     * Connect, disconnect and isConnected only call the PrintableDevice defaults.
     */
    override fun connectPrinter() {
        super.connectPrinter()
    }

    override fun disconnectPrinter() {
        super.disconnectPrinter()
    }

    override fun isConnected(): Boolean {
        return super.isConnected()
    }

    override fun print(): PrintableDevice.PrinterResponse {
        return PrintableDevice.PrinterResponse()
    }

    /**
     * Fetches and resets the printer on every page, with no extra letter spacing and gray level 4;
     * a print call before this fails because printer is lateinit.
     */
    override fun prepare(pageHeight: Int) {
        printer = APIProxy.getDeviceEngine(context).printer
        printer.initPrinter()
        printer.setLetterSpacing(0)
        printer.setGray(GrayLevelEnum.LEVEL_4)
    }

    /**
     * 0 gives a response without a message, and each listed negative code gives its own message
     * (e.g. -1005 says the receipt tape has run out). Any other code gives a generic printer
     * error.
     */
    private fun checkPrinterStatus(status: Int) : PrintableDevice.PrinterResponse {
        return when(status){
            0 -> PrintableDevice.PrinterResponse()
            -1001,
            -1002,
            -1003 -> PrintableDevice.PrinterResponse("Ошибка печати")
            -1005 -> PrintableDevice.PrinterResponse("Закончилась чековая лента")
            -1008 -> PrintableDevice.PrinterResponse("Принтер перегрелся")
            -1004,
            -1009 -> PrintableDevice.PrinterResponse("Принтер занят другим заданием")
            else -> PrintableDevice.PrinterResponse("Ошибка принтера")
        }
    }

    override fun printPage(): PrintableDevice.PrinterResponse {
        // The blank SMALL line is appended before the status check, so it stays in the buffer even
        // when this method returns early.
        printText(" ", this.font, PrintableDevice.FontSize.SMALL)
        val checkBeforePrinting = checkPrinterStatus(printer.getStatus())
        if(checkBeforePrinting.hasError){
            return checkBeforePrinting
        }
        var res: PrintableDevice.PrinterResponse? = null
        printer.startPrint(true, object : OnPrintListener {
            override fun onPrintResult(status: Int) {
                res = checkPrinterStatus(status)
            }
        })
        // Polls every 50 ms, blocking the caller, until onPrintResult has set res; the loop has no
        // other exit.
        while (res == null){
            runBlocking {
                delay(50)
            }
        }
        return res!!
    }

    private fun getFontSize(size: PrintableDevice.FontSize) =
        when(size){
            // Sizes passed to appendPrnStr; getMaxSize gives the matching characters per line.
            PrintableDevice.FontSize.SMALL -> 20
            PrintableDevice.FontSize.NORMAL -> 22
            PrintableDevice.FontSize.BIG -> 26
        }

    private fun getMaxSize(size: PrintableDevice.FontSize) =
        when(size){
            PrintableDevice.FontSize.SMALL -> 32
            PrintableDevice.FontSize.NORMAL -> 29
            PrintableDevice.FontSize.BIG -> 24
        }

    override fun printText(
        text: String,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean,
        rotate: Int,
    ) {
        // The typeface is loaded from the file on every call that gives a path, and fontName is
        // kept so printPage and printQRCode can reuse it.
        if (fontName.isNotEmpty()) printer.setTypeface(Typeface.createFromFile(fontName))
        printer.appendPrnStr(text, getFontSize(fontSize), AlignEnum.LEFT, bold)
        this.font = fontName
    }

    override fun printReportLine(
        label: String,
        value: String,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean,
        rotate: Int
    ) {
        printer.setTypeface(Typeface.createFromFile(fontName))
        var printString = ""
        // e.g. NORMAL gives 29 spaces, so label "Cash" fills columns 0-3 and a 10-character value
        // fills 19-28.
        while (printString.length < maxOf(getMaxSize(fontSize), value.length)){
            printString += " "
        }
        // Label is written over the left end and value over the right end; a label longer than
        // the line is cut to it, and only a value longer than the line widens it.
        printer.appendPrnStr(printString.replaceRange(0, minOf(label.length, printString.length), label.take(printString.length)).replaceRange(
            printString.length - value.length,
            printString.length,
            value
        ).toString(),
            getFontSize(fontSize),
            AlignEnum.LEFT,
            bold
        )
        this.font = fontName
    }

    override fun printCentralText(
        text: String,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean,
        rotate: Int
    ) {
        printer.setTypeface(Typeface.createFromFile(fontName))
        val words = text.trim().split(" ")
        var printingMessage = ""
        words.forEach {
            // Words are packed while the combined length stays under the maximum minus one; e.g.
            // BIG (24) lets a line reach at most 23 characters, counting the leading space that
            // the += branch adds.
            if(printingMessage.length + it.length < getMaxSize(fontSize) - 1){
                printingMessage += " $it"
            }else{
                // A word that does not fit flushes the current line centered and starts the next
                // one without a leading space.
                printer.appendPrnStr(printingMessage, getFontSize(fontSize), AlignEnum.CENTER, bold)
                printingMessage = it
            }
        }
        if(printingMessage.isNotEmpty()) {
            printer.appendPrnStr(printingMessage, getFontSize(fontSize), AlignEnum.CENTER, bold)
        }
        this.font = fontName
    }

    override fun printSymbolLine(
        symbol: Char,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean,
        rotate: Int
    ) {
        var printString = ""
        // Repeats the symbol up to the size's maximum, e.g. 24 characters for BIG, and the line is
        // centered.
        while (printString.length < getMaxSize(fontSize)){
            printString += symbol
        }
        printer.setTypeface(Typeface.createFromFile(fontName))
        printer.appendPrnStr(printString,
            getFontSize(fontSize),
            AlignEnum.CENTER,
            bold
        )
        this.font = fontName
    }

    override fun printQRCode(text: String) {
        if(text.isEmpty()){
            return
        }
        // A blank SMALL line in the last used font goes before the QR code, which is appended
        // centered with size 130.
        printText(" ", this.font, PrintableDevice.FontSize.SMALL)
        printer.appendQRcode(text, 130, AlignEnum.CENTER)
    }

    override fun printImage(image: Bitmap) {
        printer.appendImage(image, AlignEnum.CENTER)
    }

    override fun getPageHeight(): Int = 0
}
