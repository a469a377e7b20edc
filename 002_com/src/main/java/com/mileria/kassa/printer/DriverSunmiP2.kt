/*
 * Sends receipt content to the printer through SunmiPrintHelper rather than drawing it, so the
 * printer's alignment and font size do most of the layout. connectPrinter and disconnectPrinter
 * run the interface default first and then start or stop the printer service with the stored
 * context. prepare resets the printer and sets left alignment, each print method sets its own
 * alignment and ends its output with a newline, and printPage feeds paper. BIG text uses size 36
 * with 21 characters per line, while SMALL and NORMAL use 24 with 32. fontName and rotate are
 * ignored; bold and italic are passed through.
 */
package com.mileria.kassa.printer

import android.content.Context
import android.graphics.Bitmap
import com.mileria.kassa.printer.PrintableDevice.FontSize
import com.mileria.kassa.printer.PrintableDevice.PrinterResponse
import com.mileria.kassa.printer.sunmip2.Alignment
import com.mileria.kassa.printer.sunmip2.SunmiPrintHelper

class DriverSunmiP2(val context: Context) : PrintableDevice {
    var printer = SunmiPrintHelper.getInstance()

    override fun connectPrinter() {
        super.connectPrinter()
        printer.initSunmiPrinterService(context)
    }

    override fun disconnectPrinter() {
        super.disconnectPrinter()
        printer.deInitSunmiPrinterService(context)
    }

    override fun print(): PrinterResponse {
        return PrinterResponse()
    }

    // Размер шрифта в пикселях
    private fun getFontSize(size: FontSize): Float {
        return when (size) {
            FontSize.SMALL -> 24f
            FontSize.NORMAL -> 24f
            FontSize.BIG -> 36f
        }
    }

    // Максимальное количество символов в строке
    private fun getMaxSize(size: FontSize): Int {
        return when (size) {
            FontSize.SMALL -> 32
            FontSize.NORMAL -> 32
            FontSize.BIG -> 21
        }
    }

    /**
     * pageHeight is not used here because nothing on this device is measured.
     */
    override fun prepare(pageHeight: Int) {
        printer.initPrinter()
        printer.setAlign(Alignment.LEFT)
    }

    override fun printPage(): PrinterResponse {
        printer.feedPaper()
        return PrinterResponse()
    }

    override fun printText(text: String, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        printer.setAlign(Alignment.LEFT)
        printer.printText(text + "\n", getFontSize(fontSize), bold, italic)
    }

    override fun printReportLine(label: String, value: String, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        printer.setAlign(Alignment.LEFT)

        var printString = ""
        while (printString.length < getMaxSize(fontSize)) printString += " "

        // The label is written from the left and the value over the right end of a line of
        // getMaxSize spaces. For example, at NORMAL size, "Sum" fills 0–2 and "9.99" fills 28–31.
        printString = printString.replaceRange(0, minOf(label.length, printString.length), label.take(printString.length))
        printString = printString.replaceRange(printString.length - value.length, printString.length, value)

        printer.printText(printString + "\n", getFontSize(fontSize), bold, italic)
    }

    override fun printCentralText(text: String, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        printer.setAlign(Alignment.CENTER)

        val wordList = text.trim().split(" ")
        var printingMessage = ""
        for (i in wordList) {
            // Wraps greedily: a word is appended with a leading space while length plus word
            // length stays under width − 1 (31 for 32). Otherwise the built line is printed and
            // the word starts the next line, and the printer's centre alignment does the centring.
            if (printingMessage.length + i.length < getMaxSize(fontSize) - 1) {
                printingMessage += " $i"
            } else {
                printer.printText(printingMessage + "\n", getFontSize(fontSize), bold, italic)
                printingMessage = i
            }
        }
        // Prints whatever text is left after the loop.
        if (printingMessage.isNotEmpty()) {
            printer.printText(printingMessage + "\n", getFontSize(fontSize), bold, italic)
        }
    }

    override fun printSymbolLine(symbol: Char, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        printer.setAlign(Alignment.CENTER)
        var printString  = ""
        while (printString.length < getMaxSize(fontSize)) {
            printString += symbol
        }

        printer.printText(printString + "\n", getFontSize(fontSize), bold, italic)
    }

    override fun printQRCode(text: String) {
        if (text.isEmpty()) return

        printer.setAlign(Alignment.CENTER)
        // Prints a blank line at SMALL size before the code, with the centre alignment set just
        // above.
        printer.printText("\n", getFontSize(FontSize.SMALL), false, false)
        printer.printQr(text, 5, 0)
    }

    override fun printImage(image: Bitmap) {

    }

    override fun getPageHeight(): Int {
        return 0
    }
}
