// Stand-in for net.sourceforge.zbar.Image of the ZBar barcode library (its Java binding and
// native library are not served here); see ImageScanner.

package net.sourceforge.zbar;

/** A camera frame to scan; only the 8-bit greyscale format "Y800" is read. */
public class Image {
    final int width;
    final int height;
    byte[] data;

    /**
     * The format is ignored; data is always read as Y800.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void destroy() {
        data = null;
    }
}
