/*
 * Drives a Bluetooth receipt printer held in slot 0 of DeviceConnFactoryManager, building each
 * page as an EscCommand byte buffer. prepare must run first for each page: it replaces the buffer
 * and resets the height counter. The print methods then append CP866-encoded text lines padded to
 * 32 characters, QR codes and bitmaps, adding to height as they go. printPage sends the whole
 * buffer at once and blocks for a time derived from that height. Connecting and disconnecting
 * queue the port calls on ThreadPool, so they return before the port is actually open or closed.
 */
package com.mileria.kassa.printer

import android.graphics.Bitmap

import com.printer.command.EscCommand
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.extensions.chunked
import com.mileria.kassa.printer.baby280.DeviceConnFactoryManager
import com.mileria.kassa.printer.baby280.ThreadPool

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import net.glxn.qrgen.android.QRCode

class DriverBaby280: PrintableDevice {

    /**
     * Command buffer for the current page; prepare replaces it, so bytes never carry over between
     * pages.
     */
    private var printer = EscCommand()
    /**
     * Rough page height: 14 per text line plus the pixel height of each image; printPage
     * multiplies it by 6 to get the wait in milliseconds.
     */
    private var height = 0

    /**
     * Reconnects from scratch: an existing manager in slot 0 has its port closed, a Bluetooth
     * manager is built from the saved MAC only if the slot is empty at that point, and the open is
     * queued on the pool. Any exception is swallowed, so failure shows only through isConnected or
     * printPage.
     */
    override fun connectPrinter() {
        try {
            if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] != null){
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].closePort(0)
            }
            val settings = SettingsKeeper()
            // With an empty saved MAC nothing is built, and the method ends without connecting.
            if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] == null && settings.printerMac.isNotEmpty()){
                DeviceConnFactoryManager.Build().setId(0)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(settings.printerMac)
                    .build()
            }
            if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] != null) {
                val threadPool = ThreadPool.getInstantiation()
                // openPort runs on a pool thread, so connState may still be false when this method
                // returns.
                threadPool.addTask {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.openPort()
                }
            }
        } catch (e: Exception){}
    }

    override fun disconnectPrinter() {
        try {
            if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] != null) {
                val threadPool = ThreadPool.getInstantiation()
                threadPool.addTask {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.closePort(0)
                }
            }
        } catch (e: Exception){}
    }

    /**
     * True whenever a manager exists in slot 0, even if its port is not open; printPage checks
     * connState separately.
     */
    override fun isConnected() = (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] != null)

    override fun print(): PrintableDevice.PrinterResponse {
        return PrintableDevice.PrinterResponse()
    }

    override fun prepare(pageHeight: Int) {
        height = 0
        printer = EscCommand()
        printer.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        printer.addSelectPrintModes(
            EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
            EscCommand.ENABLE.OFF,
            EscCommand.ENABLE.OFF
        )
        printer.addSelectCodePage(EscCommand.CODEPAGE.PC866)
    }

    override fun printPage(): PrintableDevice.PrinterResponse {
        // Sends only when slot 0 exists and reports connState; otherwise the buffer is kept and a
        // not-connected message is returned.
        if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] != null) {
            if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].connState){
                printer.addPrintAndFeedLines(3.toByte())
                printer.addUserCommand(byteArrayOf(0x1D, 0x72, 1))
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.sendDataImmediately(printer.command)
                //пауза на время печати
                runBlocking {
                    // Blocks the calling thread while the page prints; e.g. 10 text lines (140)
                    // plus a 200-pixel-high image give height 340 and a 2040 ms pause.
                    delay((height*6).toLong())

                }
                return PrintableDevice.PrinterResponse()
            }
        }
        return PrintableDevice.PrinterResponse("Принтер не подключен")
    }

    private fun getFontSize(size: PrintableDevice.FontSize): Float =
        when(size){
            PrintableDevice.FontSize.SMALL -> 14f
            PrintableDevice.FontSize.NORMAL -> 16f
            PrintableDevice.FontSize.BIG -> 20f
        }

    /**
     * Every size maps to 32 characters, so font size never changes wrapping or padding here.
     */
    private fun getMaxSize(size: PrintableDevice.FontSize) =
        when(size){
            PrintableDevice.FontSize.SMALL -> 32
            PrintableDevice.FontSize.NORMAL -> 32
            PrintableDevice.FontSize.BIG -> 32
        }

    /**
     * Writes one line: text plus a newline, encoded as CP866 to match the PC866 code page set in
     * prepare, and appended byte by byte to the raw command list. Each call adds 14 to height
     * whatever the font size.
     */
    private fun printRusText(
        escCommand: EscCommand,
        text: String,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean) {

        val toPrint = "$text\n"
        var add: ByteArray? = null
        if (toPrint != "") {
            try {
                add = toPrint.toByteArray(Charset.forName("CP866"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            for (b in add!!) {
                escCommand.command.add(b)
            }
        }
        height += 14
    }

    override fun printText(
        text: String,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean,
        rotate: Int
    ) {
        // Each piece from chunked is padded with spaces to 32 characters and printed as its own
        // line; e.g. a 40-character text gives a full 32-character line and an 8-character piece
        // padded to 32.
        text.chunked(getMaxSize(fontSize)).forEach {
            var printString = it
            while (printString.length < getMaxSize(fontSize)){
                printString += " "
            }
            printRusText(printer, printString, fontName, fontSize, bold, italic)
        }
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
        // Starts from 32 spaces, writes the label over the start (cut to 32) and the value over
        // the end; e.g. label "Total" and value "100.00" land at columns 0-4 and 26-31.
        var printString = ""
        while (printString.length < getMaxSize(fontSize)){
            printString += " "
        }
        printRusText(
            printer,
            printString.replaceRange(0, minOf(label.length, printString.length), label.take(printString.length)).replaceRange(
                printString.length - value.length,
                printString.length,
                value
            ).toString(),
            fontName,
            fontSize,
            bold,
            italic
        )
    }

    override fun printCentralText(
        text: String,
        fontName: String,
        fontSize: PrintableDevice.FontSize,
        bold: Boolean,
        italic: Boolean,
        rotate: Int
    ) {
        // Packs words greedily while the combined length stays under 32. Words added by the +=
        // branch carry a leading space, and a word that does not fit starts the next line without
        // one. Centering comes from the justification set in prepare, not from padding.
        val words = text.trim().split(" ")
        var printingMessage = ""
        words.forEach {
            if(printingMessage.length + it.length < getMaxSize(fontSize)){
                printingMessage += " $it"
            }else{
                printRusText(printer, printingMessage, fontName, fontSize, bold, italic)
                printingMessage = it
            }
        }
        printRusText(printer, printingMessage, fontName, fontSize, bold, italic)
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
        while (printString.length < getMaxSize(fontSize)){
            printString += symbol
        }
        printRusText(printer, printString, fontName, fontSize, bold, italic)
    }

    override fun printQRCode(text: String) {
        if(text.isEmpty()){
            return
        }
        // The QRGen bitmap is passed to addRastBitImage with width 200, and its pixel height is
        // added to height for the print pause.
        val bmp = QRCode.from(text).bitmap()
        printer.addRastBitImage(bmp, 200, 0)
        height += bmp.height
    }

    override fun printImage(image: Bitmap) {
        printer.addRastBitImage(image, image.width, 0)
        height += image.height
    }

    /**
     * Height accumulated since the last prepare.
     */
    override fun getPageHeight(): Int {
        return height
    }
}
