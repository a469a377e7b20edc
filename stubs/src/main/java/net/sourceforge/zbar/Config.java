// Stand-in for net.sourceforge.zbar.Config of the ZBar barcode library (its Java binding and
// native library are not served here); see ImageScanner.

package net.sourceforge.zbar;

/** Scanner settings for ImageScanner.setConfig. */
public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
