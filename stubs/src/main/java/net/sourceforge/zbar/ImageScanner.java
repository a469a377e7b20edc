// Stand-in for net.sourceforge.zbar.ImageScanner of the ZBar barcode library (its Java binding
// and native library are not served here). Decoding is handed on to ZXing
// (com.google.zxing:core): the enabled ZBar symbologies become ZXing's possible formats.

package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Decodes a greyscale frame with ZXing over the formats turned on through setConfig, keeping at
 * most one text for getResults; the set starts empty, so nothing is read until a symbology is
 * enabled.
 */
public class ImageScanner {
    private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
    private SymbolSet results = new SymbolSet();

    /**
     * Only ENABLE is taken: 1 turns a symbology on, 0 off; Symbol.NONE stands for all of them.
     * Scan densities have no ZXing counterpart.
     */
    public void setConfig(int symbol, int config, int value) {
        if (config != Config.ENABLE) {
            return;
        }
        Set<BarcodeFormat> target = symbol == Symbol.NONE ? EnumSet.allOf(BarcodeFormat.class) : toFormats(symbol);
        if (value != 0) {
            formats.addAll(target);
        } else {
            formats.removeAll(target);
        }
    }

    /** Number of barcodes found (0 or 1), kept for getResults. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (formats.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // Only one decoded barcode is kept, while ZBar can report several symbols from one
            // image.
            results.add(new Symbol(result.getText()));
        } catch (NotFoundException e) {
            // nothing readable in the frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
        formats.clear();
        results = new SymbolSet();
    }

    private static Set<BarcodeFormat> toFormats(int symbol) {
        switch (symbol) {
            case Symbol.EAN8:
                return EnumSet.of(BarcodeFormat.EAN_8);
            case Symbol.UPCE:
                return EnumSet.of(BarcodeFormat.UPC_E);
            // ISBN10 and ISBN13 share EAN_13 here, so turning either off also stops EAN-13, which
            // ZBar switches separately.
            case Symbol.ISBN10:
            case Symbol.ISBN13:
            case Symbol.EAN13:
                return EnumSet.of(BarcodeFormat.EAN_13);
            case Symbol.UPCA:
                return EnumSet.of(BarcodeFormat.UPC_A);
            case Symbol.I25:
                return EnumSet.of(BarcodeFormat.ITF);
            case Symbol.DATABAR:
                return EnumSet.of(BarcodeFormat.RSS_14);
            case Symbol.DATABAR_EXP:
                return EnumSet.of(BarcodeFormat.RSS_EXPANDED);
            case Symbol.CODABAR:
                return EnumSet.of(BarcodeFormat.CODABAR);
            case Symbol.CODE39:
                return EnumSet.of(BarcodeFormat.CODE_39);
            case Symbol.PDF417:
                return EnumSet.of(BarcodeFormat.PDF_417);
            case Symbol.QRCODE:
                return EnumSet.of(BarcodeFormat.QR_CODE);
            case Symbol.CODE93:
                return EnumSet.of(BarcodeFormat.CODE_93);
            case Symbol.CODE128:
                return EnumSet.of(BarcodeFormat.CODE_128);
            default:
                return EnumSet.noneOf(BarcodeFormat.class);
        }
    }
}
