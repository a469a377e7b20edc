package com.dorvovan.oaf.apiv3.device.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device SDK printer as the Kassa's built-in printer driver uses it: a receipt queued through
 * DeviceEngine reaches the print head stand-in, which writes it as a PBM image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePrinterTest {
    @Rule
    public TemporaryFolder printHead = new TemporaryFolder();

    @Test
    public void receiptReachesPrintHead() throws Exception {
        System.setProperty("ddi.printhead.dir", printHead.getRoot().getPath());
        Printer printer = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPrinter();
        printer.initPrinter();
        printer.setLetterSpacing(0);
        printer.setGray(GrayLevelEnum.LEVEL_4);
        assertEquals(0, printer.getStatus());
        printer.setTypeface(Typeface.DEFAULT);
        printer.appendPrnStr("ИТОГ            12.50", 22, AlignEnum.LEFT, true);
        printer.setTypeface(null);
        printer.appendPrnStr("Спасибо за покупку", 20, AlignEnum.CENTER, false);
        printer.appendQRcode("https://example.org/receipt/1", 130, AlignEnum.CENTER);

        CountDownLatch printed = new CountDownLatch(1);
        int[] result = {Integer.MIN_VALUE};
        printer.startPrint(true, new OnPrintListener() {
            @Override
            public void onPrintResult(int retCode) {
                result[0] = retCode;
                printed.countDown();
            }
        });
        assertTrue(printed.await(30, TimeUnit.SECONDS));
        assertEquals(0, result[0]);

        File[] receipts = printHead.getRoot().listFiles((dir, name) -> name.endsWith(".pbm"));
        assertEquals(1, receipts.length);
        byte[] pbm = Files.readAllBytes(receipts[0].toPath());
        String[] header = new String(pbm, 0, 16, StandardCharsets.US_ASCII).split("\\s+");
        assertEquals("P4", header[0]);
        assertEquals("384", header[1]);
        int height = Integer.parseInt(header[2]);
        assertTrue("receipt height " + height, height >= 130);
        int headerLength = ("P4\n384 " + height + "\n").length();
        int darkDots = 0;
        for (int i = headerLength; i < pbm.length; i++) {
            darkDots += Integer.bitCount(pbm[i] & 0xFF);
        }
        assertTrue("dark dots " + darkDots, darkDots > 1000);
    }
}
