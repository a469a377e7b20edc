package com.mileria.kassa.printer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The built-in printer driver on the device SDK: a receipt composed through DriverNextGo goes through
 * DeviceEngine's printer to the print head stand-in, which writes it as a PBM image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class DriverNextGoTest {
    @get:Rule
    val printHead = TemporaryFolder()

    @Test
    fun receiptReachesPrintHead() {
        System.setProperty("ddi.printhead.dir", printHead.root.path)
        val app = RuntimeEnvironment.getApplication()
        val font = File(app.cacheDir, "consolamono.ttf")
        app.assets.open("consolamono.ttf").use { input -> font.outputStream().use { input.copyTo(it) } }

        val driver = DriverNextGo(app)
        driver.prepare()
        driver.printCentralText("ЧЕК ПРОДАЖИ", font.path, PrintableDevice.FontSize.BIG, bold = true)
        driver.printReportLine("ИТОГ", "12.50", font.path)
        driver.printQRCode("https://example.org/receipt/1")
        val response = driver.printPage()
        assertFalse(response.hasError)

        val receipts = printHead.root.listFiles { _, name -> name.endsWith(".pbm") }!!
        assertEquals(1, receipts.size)
        val pbm = receipts[0].readBytes()
        val header = String(pbm, 0, 16, Charsets.US_ASCII).split(Regex("\\s+"))
        assertEquals("P4", header[0])
        val height = header[2].toInt()
        val dark = pbm.drop("P4\n${header[1]} $height\n".length).sumOf { Integer.bitCount(it.toInt() and 0xFF) }
        assertTrue("receipt height $height", height >= 130)
        assertTrue("dark dots $dark", dark > 1000)
    }
}
