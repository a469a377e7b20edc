/*
 * Defines the contract each receipt printer driver follows. A caller runs prepare, issues text, QR
 * and image draw calls, then print or printPage, and gets back a PrinterResponse. Connection
 * methods default to no-ops that report a printer as connected, so built-in drivers need only
 * implement drawing.
 */
package com.mileria.kassa.printer

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import java.io.IOException

open interface PrintableDevice {
    enum class FontSize {
        SMALL, NORMAL, BIG
    }

    /**
     * Outcome of a print job that can be passed in a Parcel. The default value means success with
     * empty text.
     */
    class PrinterResponse(val hasError: Boolean = false, val errorText: String = ""): Parcelable {
        /**
         * Giving only a message always marks the response as an error.
         */
        constructor(errorText: String) : this(true, errorText)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The flag is written as an int before the text; createFromParcel must read them back
            // in the same order.
            parcel.writeInt(if (hasError) 1 else 0)
            parcel.writeString(errorText)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PrinterResponse> {
            override fun createFromParcel(parcel: Parcel): PrinterResponse {
                return PrinterResponse(parcel.readInt() != 0, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<PrinterResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun connectPrinter() {
        return
    }
    fun disconnectPrinter() {
        return
    }
    fun isConnected(): Boolean {
        return true
    }
    fun prepare(pageHeight: Int = 0)
    fun print(): PrinterResponse
    @Throws(IOException::class, InterruptedException::class)
    fun printPage(): PrinterResponse
    fun printText(text: String, fontName: String, fontSize: FontSize = FontSize.NORMAL, bold: Boolean = false, italic: Boolean = false, rotate: Int = 0)
    fun printCentralText(text: String, fontName: String, fontSize: FontSize = FontSize.NORMAL, bold: Boolean = false, italic: Boolean = false, rotate: Int = 0)
    /**
     * Separator rows default to BIG, while the other text calls default to NORMAL.
     */
    fun printSymbolLine(symbol: Char, fontName: String, fontSize: FontSize = FontSize.BIG, bold: Boolean = false, italic: Boolean = false, rotate: Int = 0)
    fun printReportLine(label: String, value: String, fontName: String, fontSize: FontSize = FontSize.NORMAL, bold: Boolean = false, italic: Boolean = false, rotate: Int = 0)
    fun printQRCode(text: String)
    fun printImage(image: Bitmap)
    fun getPageHeight(): Int
}
