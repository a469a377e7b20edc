/*
 * Decodes 8-bit grayscale frames with the ZBar library. configure builds a new ImageScanner,
 * optionally sets the scan density from a debug property, disables all symbologies and then
 * enables the requested ones. scan wraps the bytes as a Y800 image and returns the first non-empty
 * symbol text. release destroys the scanner, and both scan and release depend on configure having
 * run first.
 */
package com.dorvovan.oaf.apiv3.device.decoder;

import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;
import com.dorvovan.oaf.apiv3.SystemProperties;

import java.util.Set;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * 基于 ZBar 的解码
 */
class ZbarDecoder implements Decoder{

    /**
     * Stays null until configure runs; scan and release dereference it.
     */
    private ImageScanner scanner;

    @Override
    public void configure(Set<SymbolEnum> symbols) {
        scanner = new ImageScanner();

        // ZBar samples every density-th column and row, so larger values scan faster but can miss
        // narrow codes; 0 keeps ZBar's default.
        int density = SystemProperties.getInt("debug.Zbar_SannerDensity");
        if(density != 0) {
            scanner.setConfig(Symbol.NONE, Config.X_DENSITY, density);
            scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, density);
        }

        // Start with every symbology off, then enable only the requested ones.
        scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);

        // Values with no case here, such as DATAMATRIX and COMPOSITE from ScannerImpl's default
        // set, enable nothing; an empty set leaves every symbology off.
        if(symbols != null) {
            for (SymbolEnum type : symbols) {
                switch (type) {
                    case CODABAR: //- 库德巴
                        scanner.setConfig(Symbol.CODABAR, Config.ENABLE, 1);
                        break;
                    case CODE39: //- 39码
                        scanner.setConfig(Symbol.CODE39, Config.ENABLE, 1);
                        break;
                    case EAN8: //- EAN-8
                        scanner.setConfig(Symbol.EAN8, Config.ENABLE, 1);
                        break;
                    case UPCA: //- UPC-A
                        scanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
                        break;
                    // ZBar has a single UPC-E type, so both variants enable it.
                    case UPCE0: //- UPC-E
                    case UPCE1: //- UPC-E
                        scanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);
                        break;
                    case INT25: //- 交叉码25
                        scanner.setConfig(Symbol.I25, Config.ENABLE, 1);
                        break;

                    case RSS:
                        // Both the plain and the expanded DataBar types are enabled for RSS.
                        scanner.setConfig(Symbol.DATABAR, Config.ENABLE, 1);
                        scanner.setConfig(Symbol.DATABAR_EXP, Config.ENABLE, 1);
                        break;

                    case PDF417:
                        scanner.setConfig(Symbol.PDF417, Config.ENABLE, 1);
                        break;
                    case QR:
                        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
                        break;

                    case CODE93:
                        scanner.setConfig(Symbol.CODE93, Config.ENABLE, 1);
                        break;
                    case CODE128:
                        scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
                        break;

                    // The ISBN types are enabled together with EAN-13 so that codes ZBar
                    // classifies as ISBN are still returned.
                    case EAN13: //- EAN-13
                        scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
                        scanner.setConfig(Symbol.ISBN13, Config.ENABLE, 1);
                        scanner.setConfig(Symbol.ISBN10, Config.ENABLE, 1);
                        break;
                }
            }
        } else {
            // 未指定码制时，由系统属性决定是否解码全部码制
            boolean allTypes = SystemProperties.getBoolean("debug.SupportAllTypes");
            LogUtils.info("{}支持全部码制", allTypes ? "" : "不");
            if(allTypes) {
                scanner.setConfig(Symbol.NONE, Config.ENABLE, 1);
            } else {
                // When the property is off, only QR and Code 128 are decoded.
                scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
                scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
            }
        }
    }

    @Override
    public String scan(byte[] data, int width, int height) {
        // Y800 is one byte per pixel, so data needs at least width*height bytes; a 640x480 frame
        // needs 307200, which is the luma plane at the start of an NV21 preview frame.
        Image barcode = new Image(width, height, "Y800");
        barcode.setData(data);
        String strDecode = null;
        int nScanRet = scanner.scanImage(barcode);
        // The image can be destroyed right away because the results are kept in the scanner.
        barcode.destroy();
        // scanImage returns the number of symbols found; the loop keeps the first non-empty text,
        // and if every symbol is empty the last symbol's data is returned.
        if (nScanRet != 0) {
            SymbolSet syms = scanner.getResults();
            for (Symbol sym : syms) {
                strDecode = sym.getData();
                if (!TextUtils.isEmpty(strDecode))
                    break;
            }
        }
        return strDecode;
    }

    @Override
    public void release() {
        // Calling this before configure throws NullPointerException because scanner is still null.
        scanner.destroy();
    }
}
