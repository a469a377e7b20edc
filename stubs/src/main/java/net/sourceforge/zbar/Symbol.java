// Stand-in for net.sourceforge.zbar.Symbol of the ZBar barcode library (its Java binding and
// native library are not served here); see ImageScanner.

package net.sourceforge.zbar;

/** A decoded barcode; the constants are the ZBar symbology numbers. */
public class Symbol {
    public static final int NONE = 0;
    public static final int EAN8 = 8;
    public static final int UPCE = 9;
    public static final int ISBN10 = 10;
    public static final int UPCA = 12;
    public static final int EAN13 = 13;
    public static final int ISBN13 = 14;
    public static final int I25 = 25;
    public static final int DATABAR = 34;
    public static final int DATABAR_EXP = 35;
    public static final int CODABAR = 38;
    public static final int CODE39 = 39;
    public static final int PDF417 = 57;
    public static final int QRCODE = 64;
    public static final int CODE93 = 93;
    public static final int CODE128 = 128;

    /**
     * Holds only the text; ZBar's Symbol also gives type and location.
     */
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
