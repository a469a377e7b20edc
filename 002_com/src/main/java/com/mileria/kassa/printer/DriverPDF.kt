/*
 * Renders receipt content onto a single page of an Android PdfDocument and saves it to the file
 * from MileRiaApplication.pdfFile(). prepare must run first, because it starts the page and
 * supplies the canvas that every draw method uses. Each draw method writes at the shared cursor
 * height and then advances it, so content stacks top to bottom in call order. All font sizes map
 * to the same width and step, and fontName, bold, italic and rotate are never applied to the
 * paint.
 */
package com.mileria.kassa.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.extensions.chunked
import com.mileria.kassa.printer.PrintableDevice.FontSize
import com.mileria.kassa.printer.PrintableDevice.PrinterResponse
import java.io.FileOutputStream
import net.glxn.qrgen.android.QRCode

class DriverPDF() : PrintableDevice {
    private val document = PdfDocument()
    /**
     * Vertical cursor in page units: the baseline y for the next drawText, or the top edge for the
     * next bitmap.
     */
    private var height = 10
    private val startPadding = 5f
    private lateinit var page: PdfDocument.Page
    private lateinit var canvas: Canvas

    // Создание Paint с шрифтом
    private val paint = Paint().apply {
        // The layout below pads and centres by counting characters, so columns line up only if
        // this font's glyphs share one width.
        typeface = Typeface.createFromAsset(
            MileRiaApplication.instance.assets,
            "consolamono.ttf"
        )
    }

    // Размер шрифта в пикселях
    private fun getFontSize(size: FontSize): Int {
        return when (size) {
            FontSize.SMALL -> 24
            FontSize.NORMAL -> 24
            FontSize.BIG -> 24
        }
    }

    // Максимальное количество символов в строке
    private fun getMaxSize(size: FontSize): Int {
        return when (size) {
            FontSize.SMALL -> 34
            FontSize.NORMAL -> 34
            FontSize.BIG -> 34
        }
    }

    // Интервал между строками
    private fun clearInterval(size: FontSize) {
        // Runs after each text line's advance: 24 added, then 10 removed, gives a net step of 14
        // units per line.
        when (size) {
            FontSize.SMALL -> height -= 10
            FontSize.NORMAL -> height -= 10
            FontSize.BIG -> height -= 10
        }
    }

    // -- PrintableDevice Implementation --

    override fun print(): PrinterResponse {
        return PrinterResponse()
    }

    override fun prepare(pageHeight: Int) {
        // The page is 250 units wide, and any requested height under 100, including zero or
        // negative, becomes 100.
        val pageInfo = PdfDocument.PageInfo.Builder(250, pageHeight.takeIf { it >= 100} ?: 100, 1).create()
        page = document.startPage(pageInfo)
        this.canvas = page.canvas
    }

    override fun printPage(): PrinterResponse {
        val file = MileRiaApplication.pdfFile()
        file.createNewFile()

        val ostream = FileOutputStream(file)
        // finishPage must come before writeTo. The document is closed afterwards, so this instance
        // cannot start another page.
        document.finishPage(page)
        ostream.use { document.writeTo(it) }
        document.close()

        return PrinterResponse()
    }

    override fun printText(text: String, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        text.chunked(getMaxSize(fontSize))
            .forEach { line ->
                canvas.drawText(line, startPadding, height.toFloat(), paint)
                height += getFontSize(fontSize)
                clearInterval(fontSize)
            }
    }

    override fun printReportLine(label: String, value: String, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        var printString = ""
        while (printString.length < getMaxSize(fontSize)) printString += " "

        // Builds a fixed-width line by writing the label from the left and the value over the
        // right end of 34 spaces. For example, "Total" fills 0–4 and "120.00" fills 28–33; a long
        // label is overwritten by the value where they meet.
        printString = printString.replaceRange(0, minOf(label.length, printString.length), label.take(printString.length))
        printString = printString.replaceRange(printString.length - value.length, printString.length, value)

        canvas.drawText(printString, startPadding, height.toFloat(), paint)
        height += getFontSize(fontSize)
        clearInterval(fontSize)
    }

    override fun printCentralText(text: String, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        val wordList = text.trim().split(" ")
        var printingMessage = ""
        for ((index, i) in wordList.withIndex()) {
            // Each word is appended with a leading space while current length plus word length
            // stays below 33, that is, width 34 minus 1.
            if (printingMessage.length + i.length < getMaxSize(fontSize) - 1) {
                printingMessage += " $i"
            } else {
                if (printingMessage.length == getMaxSize(fontSize)) {
                    canvas.drawText(printingMessage, startPadding, height.toFloat(), paint)
                    height += getFontSize(fontSize)
                    clearInterval(fontSize)
                    printingMessage = i
                } else {
                    // Centres by counting spaces: (33 − length) / 2, plus one more from the
                    // inclusive 0..it loop. For " Hello world" (12 chars) this gives 10 + 1 = 11
                    // spaces.
                    val startSpace = ((getMaxSize(fontSize) - 1 - printingMessage.length) / 2).let {
                        var space = ""
                        for (s in 0..it) {
                            space += " "
                        }
                        space
                    }

                    canvas.drawText(startSpace + printingMessage, startPadding, height.toFloat(), paint)
                    height += getFontSize(fontSize)
                    clearInterval(fontSize)
                    printingMessage = i
                }
            }
            // The last word never triggers a flush on its own, so the remaining line is drawn
            // here. Empty text splits into one empty word and draws a blank line.
            if (index == wordList.lastIndex) {
                val startSpace = ((getMaxSize(fontSize) - 1 - printingMessage.length) / 2).let {
                    var space = ""
                    for (s in 0..it) {
                        space += " "
                    }
                    space
                }

                canvas.drawText(startSpace + printingMessage, startPadding, height.toFloat(), paint)
                height += getFontSize(fontSize)
                clearInterval(fontSize)
            }
        }
    }

    override fun printSymbolLine(symbol: Char, fontName: String, fontSize: FontSize, bold: Boolean, italic: Boolean, rotate: Int) {
        var printString  = ""
        while (printString.length < getMaxSize(fontSize)) {
            printString += symbol
        }

        canvas.drawText(printString, startPadding, height.toFloat(), paint)

        height += getFontSize(fontSize)
        clearInterval(fontSize)
    }

    override fun printQRCode(text: String) {
        if (text.isEmpty()) return

        val data = QRCode.from(text).bitmap()
        // The bitmap is centred using integer division, and the cursor moves by its full height
        // with no spacing adjustment.
        canvas.drawBitmap(data, ((canvas.width - data.width) / 2).toFloat(), height.toFloat(), null)

        height += data.height
    }

    override fun printImage(image: Bitmap) {
        // This local value shadows the class padding: an image at least as wide as the page starts
        // at x 0, and a narrower one is centred.
        val startPadding = if (image.width >= canvas.width) 0f else ((canvas.width - image.width) / 2).toFloat()
        canvas.drawBitmap(image, startPadding, height.toFloat(), null)
        height += image.height
    }

    override fun getPageHeight(): Int {
        return height
    }

}
