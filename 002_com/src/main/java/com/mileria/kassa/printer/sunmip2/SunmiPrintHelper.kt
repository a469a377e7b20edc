package com.mileria.kassa.printer.sunmip2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * The built-in printer of Sunmi devices, reached by binding to its printer service. Until the
 * service is connected the print calls do nothing.
 */
class SunmiPrintHelper private constructor() {

    private var printerService: IWoyouService? = null
    private var isBound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            printerService = IWoyouService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            printerService = null
        }
    }

    fun initSunmiPrinterService(context: Context) {
        if (isBound) return
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        isBound = context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun deInitSunmiPrinterService(context: Context) {
        if (!isBound) return
        context.applicationContext.unbindService(connection)
        isBound = false
        printerService = null
    }

    fun initPrinter() = call { it.printerInit(null) }

    fun setAlign(alignment: Alignment) = call { it.setAlignment(alignment.value, null) }

    /**
     * Feeds three lines, so the end of the receipt clears the tear bar.
     */
    fun feedPaper() = call { it.lineWrap(3, null) }

    /**
     * Bold and underline are switched with the ESC/POS commands ESC E and ESC -; the printer has
     * no italic, so the last flag underlines.
     */
    fun printText(content: String, size: Float, isBold: Boolean, isUnderLine: Boolean) = call {
        it.sendRAWData(byteArrayOf(0x1B, 0x45, if (isBold) 1 else 0), null)
        it.sendRAWData(byteArrayOf(0x1B, 0x2D, if (isUnderLine) 1 else 0), null)
        it.printTextWithFont(content, null, size, null)
    }

    fun printQr(data: String, moduleSize: Int, errorLevel: Int) = call {
        it.printQRCode(data, moduleSize, errorLevel, null)
    }

    private inline fun call(block: (IWoyouService) -> Unit) {
        val service = printerService ?: return
        try {
            block(service)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        private const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"

        private val instance = SunmiPrintHelper()

        fun getInstance(): SunmiPrintHelper = instance
    }
}
