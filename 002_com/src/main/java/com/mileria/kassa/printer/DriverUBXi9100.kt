/*
 * Drives a built-in 384-dot thermal printer through PrinterManager, building a receipt as a page
 * image before printing it. A vertical cursor, height, is shared by every draw method: each one
 * draws at the cursor, then moves it down by the amount drawn, and text rows are pulled back up by
 * clearInterval. prepare must run before drawing; it opens the device and resets the cursor. print
 * and printPage send the page and turn the driver's status code into a PrinterResponse with a
 * Russian error message.
 */
package com.mileria.kassa.printer

import android.device.PrinterManager
import android.graphics.Bitmap
import com.mileria.kassa.extensions.chunked
import net.glxn.qrgen.android.QRCode

class DriverUBXi9100: PrintableDevice {

    /**
     * Status codes returned by printPage, matched in print and printPage to pick the error text.
     */
    private val PRNSTS_OUT_OF_PAPER = -1
    private val PRNSTS_OVER_HEAT = -2
    private val PRNSTS_UNDER_VOLTAGE = -3
    private val PRNSTS_BUSY = -4
    private val PRNSTS_ERR = -256
    private val PRNSTS_ERR_DRIVER = -257
    private var PRNSTS_OK = 0

    /**
     * Vertical cursor in printer dots where the next element is drawn; it is reset to 0 by
     * prepare.
     */
    private var height = 0
    private var printer: PrinterManager = PrinterManager()

    /**
     * Point size passed to drawText; SMALL and NORMAL print the same size.
     */
    private fun getFontSize(size: PrintableDevice.FontSize): Int {
        return when (size) {
            PrintableDevice.FontSize.SMALL -> 24
            PrintableDevice.FontSize.NORMAL -> 24
            PrintableDevice.FontSize.BIG -> 30
        }
    }

    /**
     * Characters that fit on one 384-dot row at that size: 27 for SMALL and NORMAL, 21 for BIG.
     */
    private fun getMaxSize(size: PrintableDevice.FontSize): Int {
        return when (size) {
            PrintableDevice.FontSize.SMALL -> 27
            PrintableDevice.FontSize.NORMAL -> 27
            PrintableDevice.FontSize.BIG -> 21
        }
    }

    // Moves the cursor back up to tighten the spacing between printed lines
    private fun clearInterval(size: PrintableDevice.FontSize) {
        this.height -= when (size) {
            PrintableDevice.FontSize.SMALL -> 7
            PrintableDevice.FontSize.NORMAL -> 7
            PrintableDevice.FontSize.BIG -> 18
        }
    }

    /**
     * Opens the device and starts a blank page 384 dots wide, so it must run before any draw call
     * and again after printPage closes the device.
     */
    override fun prepare(pageHeight: Int) {
        printer.open()
        printer.clearPage()
        printer.setupPage(384, -1)
        printer.setGrayLevel(7)
        printer.setSpeedLevel(6)
        this.height = 0
    }

    override fun print(): PrintableDevice.PrinterResponse {
        // On success the device is closed and a fresh page is set up so drawing can go on at once;
        // on failure the page and open device are left as they are.
        val res: Int = printer.printPage(0)
        if(res == PRNSTS_OK) {
            printer.close()
            this.prepare()
        }
        return when(res) {
            PRNSTS_OK -> PrintableDevice.PrinterResponse()
            PRNSTS_OUT_OF_PAPER -> PrintableDevice.PrinterResponse("Закончилась бумага")
            PRNSTS_OVER_HEAT -> PrintableDevice.PrinterResponse("Перегрев принтера")
            PRNSTS_UNDER_VOLTAGE -> PrintableDevice.PrinterResponse("Проблема с питанием принтера")
            PRNSTS_BUSY -> PrintableDevice.PrinterResponse("Принтер занят другим процессом")
            PRNSTS_ERR -> PrintableDevice.PrinterResponse("Принтер не отвечает")
            PRNSTS_ERR_DRIVER -> PrintableDevice.PrinterResponse("Ошибка драйвера пригтера")
            else -> PrintableDevice.PrinterResponse("Неизвестная ошибка принтера")
        }
    }

    override fun printPage(): PrintableDevice.PrinterResponse {
        val res = printer.printPage(0)
        // Unlike print, the paper is fed out by 150 only on success, and the device is closed in
        // every case, so prepare is needed before the next page.
        if(res == PRNSTS_OK) {
            printer.paperFeed(150)
        }
        printer.close()
        return when(res) {
            PRNSTS_OK -> PrintableDevice.PrinterResponse()
            PRNSTS_OUT_OF_PAPER -> PrintableDevice.PrinterResponse("Закончилась бумага")
            PRNSTS_OVER_HEAT -> PrintableDevice.PrinterResponse("Перегрев принтера")
            PRNSTS_UNDER_VOLTAGE -> PrintableDevice.PrinterResponse("Проблема с питанием принтера")
            PRNSTS_BUSY -> PrintableDevice.PrinterResponse("Принтер занят другим процессом")
            PRNSTS_ERR -> PrintableDevice.PrinterResponse("Принтер не отвечает")
            PRNSTS_ERR_DRIVER -> PrintableDevice.PrinterResponse("Ошибка драйвера пригтера")
            else -> PrintableDevice.PrinterResponse("Неизвестная ошибка принтера")
        }
    }

    override fun printSymbolLine(symbol: Char, fontName: String, fontSize: PrintableDevice.FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        // Repeats the symbol to fill a full row, for example 21 dashes at BIG size.
        var line: String = ""
        while(line.length < getMaxSize(fontSize)) {
            line += symbol
        }
        this.height += printer.drawText(line, 0, this.height, fontName, getFontSize(fontSize), bold, italic, rotate)
        clearInterval(fontSize)
    }

    override fun printQRCode(text: String) {
        // Nothing is drawn and the cursor does not move for empty text.
        if(text.isEmpty()) return
        val myBitmap: Bitmap = QRCode.from(text).bitmap()
        this.height += 5
        // The code is scaled to 200×200 and drawn at x 100 after a 5-dot gap.
        this.height += printer.drawBitmap(Bitmap.createScaledBitmap(myBitmap, 200, 200, false), 100, this.height)
    }

    override fun printText(text: String, fontName: String, fontSize: PrintableDevice.FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        // Breaks the text into pieces of the row width with the imported chunked extension and
        // draws each piece on its own row.
        for (texLine in text.chunked(getMaxSize(fontSize))) {
            this.height += printer.drawText(texLine, 0, this.height, fontName, getFontSize(fontSize), bold, italic, rotate)
            clearInterval(fontSize)
        }
    }

    override fun printReportLine(label: String, value: String, fontName: String, fontSize: PrintableDevice.FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        // A row of spaces as wide as the font allows; the label is written over its left end and
        // the value over its right end. With width 27, label "Total" and value "100.00" give
        // "Total", 16 spaces, then "100.00". The value is written last, so it wins if the two
        // overlap.
        var printString: String = ""
        while(printString.length < getMaxSize(fontSize)) {
            printString += " "
        }
        this.height += printer.drawText(printString.replaceRange(0, minOf(label.length, printString.length), label.take(printString.length)).replaceRange(printString.length - value.length, printString.length, value), 0, this.height, fontName, getFontSize(fontSize), bold, italic, rotate)
        clearInterval(fontSize)
    }

    /**
     * Pads one space on each side until the row is full; if that overshoots by one, a leading
     * space is dropped. A 20-character text at width 27 grows to 28 and ends with 3 spaces on the
     * left and 4 on the right.
     */
    private fun printCentralLine(text: String, fontName: String, fontSize: PrintableDevice.FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        var printString: String = text
        while(printString.length < getMaxSize(fontSize)) {
            printString = " " + printString + " "
        }
        if(printString.length > getMaxSize(fontSize)) {
            printString = printString.substring(1)
        }
        this.height += printer.drawText(printString, 0, this.height, fontName, getFontSize(fontSize), bold, italic, rotate)
        clearInterval(fontSize)
    }

    /**
     * Word-wraps the text into centred rows, splitting only on single spaces.
     */
    override fun printCentralText(text: String, fontName: String, fontSize: PrintableDevice.FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        var printString = ""
        val words = text.trim().split(" ")
        for (word in words) {
            var currWord = word
            // A word longer than a row fills the rest of the current row and is printed in pieces.
            // For example, with "Total" pending and a 30-letter word at width 27, 21 letters
            // complete the row and the last 9 carry on.
            while (currWord.length > getMaxSize(fontSize)) {
                printString += if(printString.isNotEmpty()) " " else ""
                val rest = getMaxSize(fontSize) - printString.length
                val firstPart = currWord.substring(0, rest)
                printString += firstPart
                printCentralLine(printString, fontName, fontSize, bold, italic, rotate)
                printString = ""
                currWord = currWord.substring(rest)
            }
            // A word joins the current row only if the row plus the word stays under width minus
            // one, which leaves room for the space. Otherwise the row is printed and the word
            // starts a new one.
            printString = if((printString.isNotEmpty() && printString.length + currWord.length < getMaxSize(fontSize) - 1) || printString.isEmpty()) {
                printString + if(printString.isNotEmpty()) " " else ""
            } else {
                printCentralLine(printString, fontName, fontSize, bold, italic, rotate)
                ""
            }
            printString += currWord
        }
        if(printString.isNotEmpty()) {
            printCentralLine(printString, fontName, fontSize, bold, italic, rotate)
        }
    }

    override fun printImage(image: Bitmap) {
        // Drawn at x 50; the cursor moves by the bitmap's own height, not by what drawBitmap
        // returns.
        printer.drawBitmap(image, 50, this.height)
        this.height += image.height
    }

    override fun getPageHeight(): Int {
        return this.height
    }
}
